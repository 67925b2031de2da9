package quaretor.param;

import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

/**
 * Reads a lock parameter from tbModalParam.
 */
public class GetParam {

    public GetParam() {
    }

    /**
     * The parameter's value as hex (Value_Str), "" when the lock has none.
     */
    public String GetValue(String DID_Str, String ParamID_Str) {
        String value = "";
        Cursor cursor = Infos.singleton().W_db_Open("Run", "select Value_Str from tbModalParam where DID_Str= ? and ParamID_Str= ? ", new String[]{DID_Str, ParamID_Str}, MyApp.mContext, true, null, "");
        if (cursor.moveToFirst() && cursor.getString(0) != null)
            value = cursor.getString(0);
        cursor.close();
        return value;
    }
}
