package com.melrato.quaretor.data_handle;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.adjustProtocol.adjust_protocol;

import nfc.api.API_General_Fun;
import nfc.api.GlobalVar;

/**
 * State of the auth exchange and the parsing of the lock's auth-finish (02 02) reply.
 */
public class Auth_data {

    /** The auth request's time, 4 bytes of Unix seconds, big-endian. */
    public static byte[] auth_time = new byte[4];
    /** First of the two auth rounds of protocol 8 and later. */
    public static boolean FirstTime = false;

    /**
     * Reads the 02 02 reply frame ([marker][N][status][02][02][len][TLV count][TLVs]): the status
     * (low 6 bits) and battery level (top 2 bits) of frame[2] set GlobalVar.ErrorStatus, and the
     * TLVs go to the database. resultCode is the action sent: 0 unlock, 1 IPA, 3 remove GIN, 5 name.
     */
    public static void AuthFinish_Parsing(byte[] frame, byte[] resultCode, String DID_Str, Context context) {
        if (frame == null || frame.length < 5)
            return;
        int status = frame[2] & 0x3F;
        int battery = frame[2] & 0xC0;
        String PowerLow = battery == 0x00 ? "4" : battery == 0x40 ? "3" : battery == 0x80 ? "2" : "1";
        if (status == 0x06) {
            GlobalVar.ErrorStatus = "NoPermission";
            return;
        }
        if (status == 0x01 && frame[3] == 0x02 && frame[4] == 0x02) {
            GlobalVar.ErrorStatus = "Delete_Client";
            return;
        }
        if (status != 0x00 && status != 0x08 && status != 0x04) {
            GlobalVar.ErrorStatus = "Unlock_Fail";
            return;
        }
        if (status == 0x04)
            GlobalVar.ErrorStatus = "IPA_ReAdd";
        else if (resultCode[0] == 0x01)
            GlobalVar.ErrorStatus = "StatIPA_OK";
        else if (resultCode[0] == 0x03)
            GlobalVar.ErrorStatus = "RemoveGIN_OK";
        else if (resultCode[0] == 0x05)
            GlobalVar.ErrorStatus = "ChangeNM_OK";
        else
            GlobalVar.ErrorStatus = "Unlock_OK";

        ContentValues cv = new ContentValues();
        cv.put("HideLock", "1");
        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, context, false, cv, "tbDeviceList");
        if (frame.length > 6)
            API_General_Fun.GetAdminLockNM(adjust_protocol.NFCtoBLE_Sync(frame), DID_Str, context, false, false, PowerLow, "");
        MyApp.handler_event_UI.post(new CoreDB.RefreshUI("", true));
    }
}
