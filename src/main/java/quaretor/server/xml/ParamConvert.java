package quaretor.server.xml;

import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;

/**
 * Looks a lock's model up in MyApp.getParam. The model is the first two bytes of the DID.
 */
public class ParamConvert {
    private Context mContext;

    public ParamConvert(Context context) {
        mContext = context;
    }

    /**
     * Index of the lock's model in the MyApp.getParam lists, -1 for an unknown model.
     */
    public int getIndexByDID(String DID_Str) {
        if (DID_Str == null || DID_Str.length() < 4)
            return -1;
        return MyApp.getParam.ModalID.indexOf(DID_Str.substring(0, 4).toLowerCase());
    }

    /**
     * Code locks keep 4-byte access rights (tbAccessRight_4byte).
     */
    public boolean IsCodeLock(String DID_Str) {
        int index = getIndexByDID(DID_Str);
        return index >= 0 && MyApp.getParam.manufacturer_code_name.get(index).equals("codelocks");
    }

    public String IsCodeLock_KIC(String DID_Str) {
        int index = getIndexByDID(DID_Str);
        if (IsCodeLock(DID_Str) && MyApp.getParam.netcode_schedule.get(index).equals("kic"))
            return "kic";
        return "";
    }

    /**
     * The protocol of the lock now being talked to (set from its MIME type).
     */
    public boolean IsProtocol_08() {
        return GlobalVar.DeviceProtocol >= 8;
    }

    public boolean IsProtocol_07(String DID_Str) {
        return getLockVersion(DID_Str) >= 7;
    }

    /**
     * The lock's protocol: the end version of the MIME type stored for it
     * ("pkinnomercy/XXXX/start/end/flags"), else its model's end version, else 0.
     */
    public int getLockVersion(String DID_Str) {
        String mimeType = null;
        Cursor cursor = Infos.singleton().W_db_Open("Run", "select MimeType from tbDeviceList where DID_Str= ? ", new String[]{DID_Str}, mContext, true, null, "");
        if (cursor.moveToFirst())
            mimeType = cursor.getString(0);
        cursor.close();

        if (mimeType != null && mimeType.split("/").length > 3)
            return Integer.parseInt(mimeType.split("/")[3], 16);

        int index = getIndexByDID(DID_Str);
        if (index >= 0)
            return Integer.parseInt(MyApp.getParam.EndVer.get(index), 16);
        return 0;
    }

    /**
     * Reloads the per-model table.
     */
    public void InitialXml() {
        parameter_HardCode.WriteHardCode();
    }
}
