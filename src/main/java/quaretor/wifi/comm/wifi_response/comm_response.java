package quaretor.wifi.comm.wifi_response;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.storage.Infos;

import quaretor.wifi.comm.wifi_prepare.comm_request;

/**
 * The answers that the locks sent up through their gateways.
 */
public class comm_response {

    /**
     * Reads each answer kept in tbWifi_Response (CoreDB.gotUplinkData keeps them) back into the
     * request it answers (comm_request.UpdateDB_WifiRequest, matched by lock and CommSEQ), then
     * drops it. An answer needs no reply from the app, so the array of responses to send is
     * empty; it is never null.
     */
    public static Downlink[] SendResponse1(Context context) {
        Cursor mCursor = Infos.singleton(context).W_db_Open("Run", "select SN, DID_Str, CommCode, LockSEQ from tbWifi_Response", null, context, true, null, "");
        while (mCursor.moveToNext()) {
            // The answer's data as it came up: 13 leading bytes (not read back, zeros here), the
            // command code and the 4-byte sequence.
            String data = "00000000000000000000000000" + mCursor.getString(2) + String.format("%08x", mCursor.getLong(3));
            comm_request.UpdateDB_WifiRequest(new Downlink(mCursor.getString(1), data, "", false), context, false);
            Infos.singleton().W_db_Open("Delete", "delete from tbWifi_Response where SN= ?", new String[]{mCursor.getString(0)}, context, false, null, "");
        }
        mCursor.close();
        return new Downlink[0];
    }
}
