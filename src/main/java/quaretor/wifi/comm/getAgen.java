package quaretor.wifi.comm;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;

/**
 * The lock's Wi-Fi agent: the requests queued for the lock through its gateway or Wi-Fi.
 */
public class getAgen {

    /**
     * The time (ms) the newest Wi-Fi request for the lock was queued, 0 when there is none.
     */
    public static long getAgent_time(String DID, Context context) {
        long time = 0;
        Cursor mCursor = Infos.singleton(context).W_db_Open("Run", "select MAX(LockTIME) from tbWifi_Request where DID_Str= ?", new String[]{DID}, context, true, null, "");
        if (mCursor.moveToFirst())
            time = mCursor.getLong(0);
        mCursor.close();
        return time;
    }
}
