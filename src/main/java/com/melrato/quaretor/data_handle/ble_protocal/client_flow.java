package com.melrato.quaretor.data_handle.ble_protocal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.data_handle.Client_Register;

import java.util.Arrays;

import nfc.api.API_DB_Check_Write;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * The client phone's steps after the auth reply: registration, suspend/restore, access update.
 */
public class client_flow {

    /**
     * The lock asks this phone for its TID (0x0B): register tap 04 04 [FID 16][TID_SN 2][credential]
     * [name length][name], the credential its admin sent it (tbPRC_TID.Credential, the cloud's
     * enc_access_right).
     */
    public void IsTID_Flow(byte[] nfcView, String DID_Str, Context context) {
        byte[] data = new byte[18];
        System.arraycopy(String_Byte.HextoByteArray(Infos.singleton().getFid()), 0, data, 0, 16);
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbPRC_TID where DID_Str=? and Admin_Client='C'",
                new String[]{DID_Str}, context, true, null, "");
        // a one-byte serial (as the admin's credential gives it) is the low byte
        if (c.moveToFirst() && c.getBlob(4) != null && c.getBlob(4).length <= 2)
            System.arraycopy(c.getBlob(4), 0, data, 18 - c.getBlob(4).length, c.getBlob(4).length);
        if (c.getCount() > 0 && c.getBlob(12) != null)
            data = NDKactivity.CombineCode(data, c.getBlob(12));
        c.close();
        // then this phone's name, as the NFC register tap ends: [length][name]
        byte[] name = String_Byte.GetString(Infos.singleton().getUserName(), 16).getBytes();
        data = NDKactivity.CombineCode(data, NDKactivity.CombineCode(new byte[]{(byte) name.length}, name));
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(ByteWrape.BLE_Cmd((byte) 0x04, (byte) 0x04, data));
        GlobalVar.ActMode = "Register_Client";
    }

    /**
     * The lock already knows this phone's TID: the TID no longer waits, and the session ends.
     * Returns null, so the session's answer stays.
     */
    public byte[] ImTID_DeviceNormal(String DID_Str, byte[] frame, Context context) {
        ContentValues cv = new ContentValues();
        cv.put("Admin_Client", "");
        Infos.singleton().W_db_Open("Update", "DID_Str=? and Admin_Client='C'", new String[]{DID_Str}, context, false, cv, "tbPRC_TID");
        GlobalVar.ErrorStatus = "Register_OK";
        GlobalVar.ActMode = "";
        return null;
    }

    /**
     * Suspend (04 08) or restore (04 0B) of this phone waits: [session answer 16] and the stored
     * credential. An access update waiting too follows it.
     */
    public void Suspend_Restore(String clientStatus, byte[] response16, String DID_Str) {
        byte[] credential = API_DB_Check_Write.Check_ClientSuspend(DID_Str);
        if (credential == null)
            credential = new byte[0];
        String suspend = Infos.singleton().getClientSuspend(DID_Str, Infos.singleton().getFid());
        byte sub = "1".equals(suspend) ? (byte) 0x08 : (byte) 0x0B;
        byte[] data = new byte[16 + Math.min(credential.length, 200)];
        System.arraycopy(Arrays.copyOf(response16, 16), 0, data, 0, 16);
        System.arraycopy(credential, 0, data, 16, data.length - 16);
        BLE_UpdateData.Continue_AR_Update = clientStatus.equals("OTA_Update");
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(ByteWrape.BLE_Cmd((byte) 0x04, sub, data));
        GlobalVar.ActMode = "Suspend_Client";
    }

    /** An access update of this phone waits: 04 06. */
    public void Update_OTA(byte[] nfcView, byte[] response16, String DID_Str, Context context) {
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(Client_Register.UpdateAccessDataIn(nfcView, response16, DID_Str, context));
        GlobalVar.ActMode = "Update_Client";
    }
}
