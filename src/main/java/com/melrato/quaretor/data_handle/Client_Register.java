package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ByteWrape;

import java.util.Arrays;

import nfc.api.GlobalVar;
import nfc.api.IdoDep_Interface;
import nfc.api.general_fun.String_Byte;

/**
 * A client phone's registration on the lock (04 04, then 04 05) and its access update (04 06).
 */
public class Client_Register {

    private static int status(byte[] nfcView) {
        int at = GlobalVar.MimeType.length() + 3;
        return nfcView == null || nfcView.length <= at ? -1 : nfcView[at] & 0x3F;
    }

    /** The lock's answer to the register tap: "Register_Temp" to go on, else why not. */
    public static String Register_TempData(byte[] nfcView, String DID_Str, Context context) {
        int st = status(nfcView);
        if (st == 0x0E)
            return "Denounced";
        if (st != 0x00)
            return "Register_Fail";
        return "Register_Temp";
    }

    /** 04 05 [FID 16]: ends the registration. */
    public static byte[] RegisterFinish_In(String DID_Str) {
        return ByteWrape.BLE_Cmd((byte) 0x04, (byte) 0x05, String_Byte.HextoByteArray(Infos.singleton().getFid()));
    }

    /**
     * The registration is done (status 0): this phone keeps the key of the lock's 04 04 reply
     * tempRegister, as an NFC register does, and its TID is no longer waiting.
     */
    public static String RegisterFinish_Result(byte[] nfcView, byte[] tempRegister, String DID_Str, Context context) {
        if (status(nfcView) != 0x00)
            return "Register_Fail";
        try {
            IdoDep_Interface.PRC_Client_Response(tempRegister, false, context);
        } catch (Exception e) {
            return "Register_Fail";
        }
        return "Register_OK";
    }

    /** The access update is done (status 0): the update mark is cleared, and this phone's record goes to the backup again. */
    public static String Update_Finish(byte[] nfcView, String DID_Str, Context context) {
        if (status(nfcView) != 0x00)
            return "Update_Fail";
        ContentValues cv = new ContentValues();
        cv.put("UpdateFlag", "0");
        Infos.singleton().W_db_Open("Update", "DID_Str=? and UpdateFlag='1'", new String[]{DID_Str}, context, false, cv, "tbPRC_TID");
        ParamActivity_1.MakeDeviceChange(DID_Str);
        return "Update_OK";
    }

    /** 04 06 [session answer 16][TID_SN 2][credential]: the new access data of this phone's TID. */
    public static byte[] UpdateAccessDataIn(byte[] nfcView, byte[] response16, String DID_Str, Context context) {
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? and UpdateFlag='1'",
                new String[]{DID_Str}, context, true, null, "");
        byte[] sn = new byte[2];
        byte[] credential = new byte[0];
        if (c.moveToFirst()) {
            if (c.getBlob(4) != null)
                sn = Arrays.copyOf(c.getBlob(4), 2);
            if (c.getBlob(12) != null)
                credential = c.getBlob(12);
        }
        c.close();
        credential = Arrays.copyOf(credential, Math.min(credential.length, 200));
        byte[] data = new byte[18 + credential.length];
        System.arraycopy(Arrays.copyOf(response16, 16), 0, data, 0, 16);
        System.arraycopy(sn, 0, data, 16, 2);
        System.arraycopy(credential, 0, data, 18, credential.length);
        return ByteWrape.BLE_Cmd((byte) 0x04, (byte) 0x06, data);
    }
}
