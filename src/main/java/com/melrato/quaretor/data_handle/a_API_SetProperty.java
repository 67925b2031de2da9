package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ByteWrape;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;

/**
 * Lock parameters over BLE. Set (07 01): [count] then per parameter [ParamID][len][value], taken
 * from tbModalParam rows marked ParamSync '1'. Get (07 02), reply data: [TID count, 4 bytes]
 * [count] then per parameter [ParamID][len][value].
 */
public class a_API_SetProperty {

    /** The set command of the parameters waiting for the lock, or null when none waits. */
    public static byte[] SetProperty(String DID_Str, Context context, boolean all) {
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbModalParam where DID_Str= ? and ParamSync='1'",
                new String[]{DID_Str}, context, true, null, "");
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        int count = 0;
        while (c.moveToNext()) {
            byte[] id = c.getBlob(4);
            byte[] value = c.getBlob(7);
            if (id == null || id.length == 0 || value == null)
                continue;
            if (entries.size() + 2 + value.length > 250)
                break;
            entries.write(id[0]);
            entries.write(value.length);
            entries.write(value, 0, value.length);
            count++;
        }
        c.close();
        if (count == 0)
            return null;
        byte[] list = entries.toByteArray();
        byte[] data = new byte[list.length + 1];
        data[0] = (byte) count;
        System.arraycopy(list, 0, data, 1, list.length);
        return ByteWrape.BLE_Cmd((byte) 0x07, (byte) 0x01, data);
    }

    /** The lock took the parameters (status 0): they are no longer waiting. */
    public static void SetProperty_Result(byte[] nfcView, String DID_Str, Context context) {
        if (nfcView == null || nfcView.length <= GlobalVar.MimeType.length() + 3 || nfcView[GlobalVar.MimeType.length() + 3] != 0)
            return;
        ContentValues cv = new ContentValues();
        cv.put("ParamSync", "0");
        Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamSync='1'", new String[]{DID_Str}, context, false, cv, "tbModalParam");
    }

    public static byte[] GetProperty(String DID_Str, boolean all, String ParamID_Str, Context context, boolean pack) {
        return ByteWrape.BLE_Cmd((byte) 0x07, (byte) 0x02, new byte[0]);
    }

    /**
     * The get reply: element 0 is the lock's TID count (4 bytes), then each parameter's value;
     * the values are stored in tbModalParam for rows not waiting to be sent.
     */
    public static ArrayList<byte[]> GetProperty_Result(byte[] nfcView, String DID_Str, boolean all, String ParamID_Str, Context context) {
        ArrayList<byte[]> result = new ArrayList<byte[]>();
        int p = 18 + GlobalVar.OffSet;
        if (nfcView == null || nfcView.length < p + 5)
            return result;
        result.add(new byte[]{nfcView[p], nfcView[p + 1], nfcView[p + 2], nfcView[p + 3]});
        int count = nfcView[p + 4] & 0xFF;
        p += 5;
        for (int i = 0; i < count && p + 2 <= nfcView.length; i++) {
            byte id = nfcView[p];
            int len = nfcView[p + 1] & 0xFF;
            if (p + 2 + len > nfcView.length)
                break;
            byte[] value = new byte[len];
            System.arraycopy(nfcView, p + 2, value, 0, len);
            result.add(value);
            ContentValues cv = new ContentValues();
            cv.put("Value", value);
            cv.put("Value_Str", String_Byte.bytArrayToHex(value));
            Infos.singleton().W_db_Open("Update", "DID_Str= ? and ParamID_Str= ? and ParamSync<>'1'",
                    new String[]{DID_Str, String_Byte.bytArrayToHex(new byte[]{id})}, context, false, cv, "tbModalParam");
            p += 2 + len;
        }
        return result;
    }

    /** The firmware file ("file") or the model id of the lock's model, from its DID. */
    public static String ModalTypeTable(String DID_Str, String kind) {
        if (DID_Str == null || DID_Str.length() < 4)
            return "";
        String model = DID_Str.substring(0, 4).toLowerCase();
        if (kind.equals("file"))
            return "FW_" + model + ".bin";
        return model;
    }
}
