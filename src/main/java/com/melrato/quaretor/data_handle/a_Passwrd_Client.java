package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.general_fun.String_Byte;

/**
 * The lock's answer to a password sent over BLE (05 0D / 05 10).
 */
public class a_Passwrd_Client {

    /**
     * The oldest password queued for the lock (a tbWifi_Request row with a password and Flag '0')
     * is done: Flag '3' when the lock took it (status 0), '2' when it refused it.
     */
    public static void Pass_Response(byte[] response16, byte[] DID, int logSN, byte[] frame, Context context, byte[] frame2) {
        String DID_Str = String_Byte.bytArrayToHex(DID);
        ContentValues cv = new ContentValues();
        cv.put("Flag", (frame[2] & 0x3F) == 0 ? "3" : "2");
        Infos.singleton().W_db_Open("Update",
                "SN=(SELECT SN FROM tbWifi_Request WHERE DID_Str=? AND Flag='0' AND Password<>'' ORDER BY SN LIMIT 1)",
                new String[]{DID_Str}, context, false, cv, "tbWifi_Request");
    }
}
