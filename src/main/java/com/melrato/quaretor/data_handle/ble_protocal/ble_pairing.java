/*
 * Runs BLE pairing in three steps driven by shared GlobalVar fields. PairingIn_BLE fills the
 * static OriginalCode and newTime that PairingFlow later passes to the native pairing call, so
 * PairingIn_BLE must run first. PairingFlow stores the lock, queues 0F 02 and sets ActMode to
 * "PairingFinish" so that the next packets reach PairingFinish. Every failure goes through Fail,
 * which resets the session.
 */
package com.melrato.quaretor.data_handle.ble_protocal;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.ParamActivity_1;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ByteWrape;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.adjustProtocol.adjust_protocol;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.showMsg.MyHandler;

import general.ssl.nfc.Call_SSL;

import java.security.SecureRandom;
import java.util.Arrays;

import nfc.api.API_SHA204;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * Pairs a new lock over BLE: the pair-in (01 01) with the DIN and name typed on the add-lock page,
 * the lock's pairing reply, then the closing 0F 02 and its answer.
 */
public class ble_pairing {

    /**
     * Shared by the pair-in and the handling of the reply; each PairingIn_BLE call replaces both.
     */
    private static byte[] newTime = new byte[4];
    private static byte[] OriginalCode = new byte[16];

    /**
     * The pair-in command, 100 bytes: DIN (16, zero padded), lock name (16), FID (16), time (4),
     * random (16), App_Key_Seed (16), OriginalCode (16).
     */
    public byte[] PairingIn_BLE(Context context) {
        String din = MyApp.pairing_din == null ? "" : MyApp.pairing_din.getText().toString();
        String name = MyApp.pairing_nm == null ? GlobalVar.SelectDeviceNM : MyApp.pairing_nm.getText().toString();
        // Kept here because PairingFlow takes the lock's name from SelectDeviceNM.
        GlobalVar.SelectDeviceNM = name;
        SecureRandom random = new SecureRandom();
        random.nextBytes(OriginalCode);
        byte[] rand = new byte[16];
        random.nextBytes(rand);
        // Seconds since the epoch, cast to int; the same 4 bytes reach the native call in
        // PairingFlow.
        newTime = String_Byte.IntToBytes((int) (System.currentTimeMillis() / 1000L));
        byte[] data = new byte[100];
        // Arrays.copyOf pads or cuts to 16 bytes: DIN "1234" gives its 4 bytes and 12 zeros, and a
        // 20-byte name loses its last 4 bytes.
        System.arraycopy(Arrays.copyOf(din.getBytes(), 16), 0, data, 0, 16);
        System.arraycopy(Arrays.copyOf(name.getBytes(), 16), 0, data, 16, 16);
        System.arraycopy(String_Byte.HextoByteArray(Infos.singleton().getFid()), 0, data, 32, 16);
        System.arraycopy(newTime, 0, data, 48, 4);
        System.arraycopy(rand, 0, data, 52, 16);
        System.arraycopy(API_SHA204.App_Key_Seed, 0, data, 68, 16);
        System.arraycopy(OriginalCode, 0, data, 84, 16);
        return ByteWrape.BLE_Cmd((byte) 0x01, (byte) 0x01, data);
    }

    /**
     * The lock's pairing reply: frame [6..21] DID, [22..37] DID_FID key under the transport key,
     * [38] serial, [39..42] rolling number, [43..58] check, [59..74] firmware version. Stores the
     * lock, sends 0F 02 and returns the DID in hex ("" on failure).
     */
    public String PairingFlow(String bleComm, String pairingTag, ParseAdvertise.Advertise_Str adv, Context context, byte[] frame) {
        // The low six bits of the third byte carry the status.
        int status = frame[2] & 0x3F;
        if (status == 0x07 || status == 0x06 || frame.length < 59) {
            Fail(status == 0x07 ? "WrongDIN" : status == 0x06 ? "NoPairing" : "Pair_Fail");
            return "";
        }
        byte[] lockMsg = adjust_protocol.NFCtoBLE(frame);
        byte[] randomKey = new byte[16];
        // A new key for each pairing, stored with the lock's row.
        new SecureRandom().nextBytes(randomKey);
        byte[] simKey;
        try {
            // The SID is cut or zero-padded to 16 bytes; any exception ends the pairing as
            // Pair_Fail.
            simKey = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, randomKey), 16);
        } catch (Exception e) {
            new LogException(e);
            Fail("Pair_Fail");
            return "";
        }
        // Gets the same OriginalCode and newTime that went out in the pair-in; null ends the
        // pairing.
        byte[] answer = NDKactivity.CallPairingResponse(lockMsg, simKey, API_SHA204.App_Key, OriginalCode,
                GlobalVar.MimeType.getBytes(), newTime, new byte[]{1});
        if (answer == null) {
            Fail("Pair_Fail");
            return "";
        }
        // The answer must hold at least 53 bytes: key 0..15, DID 16..31, serial 48, rolling number
        // 49..52.
        byte[] SDID_FID_Key = Arrays.copyOf(answer, 16);
        byte[] DID = Arrays.copyOfRange(answer, 16, 32);
        byte[] SN = new byte[]{answer[48], 0};    // two bytes ("0000"), as protocol-08 locks report it and NFC pairing stores it
        int rolling = (int) String_Byte.BytesToInt(Arrays.copyOfRange(answer, 49, 53));
        // Firmware text is read only when the frame reaches byte 74; trailing zeros and spaces are
        // trimmed.
        String FW = frame.length >= 75 ? new String(Arrays.copyOfRange(frame, 59, 75)).trim() : "";
        String DID_Str = String_Byte.bytArrayToHex(DID);
        String FID = Infos.singleton(context).getFid();
        String UserNM = Infos.singleton(context).getUserName();
        String LockNM = GlobalVar.SelectDeviceNM;
        String mac = adv == null ? "" : adv.MAC_Addr;

        String[] args = new String[]{DID_Str};
        // Rows from an earlier pairing with the same DID are removed first, so pairing a lock
        // again replaces its records instead of adding duplicates.
        Infos.singleton().W_db_Open("Delete", "DELETE FROM tbClientList WHERE DID_Str=?", args, context, false, null, "");
        Infos.singleton().W_db_Open("Delete", "DELETE FROM tbDeviceList WHERE DID_Str=?", args, context, false, null, "");
        Infos.singleton().W_db_Open("Delete", "DELETE FROM tbModalParam WHERE DID_Str=?", args, context, false, null, "");
        Infos.singleton().appendDeviceList(LockNM, UserNM, UserNM, MyApp.simNum, DID, SN, randomKey, SDID_FID_Key,
                "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", FW, 0, FID, "", "", "0", "", "", "", "",
                rolling, GlobalVar.MimeType, "1", 0, "", null, "", "1", "1", mac, mac, "", "1", 0, "1", "tbDeviceList");
        Infos.singleton().appendClientList(DID, LockNM, SN, UserNM, "1", "", System.currentTimeMillis(), "", "", "", "", "",
                String_Byte.HextoByteArray(FID), FID, "M", null, null, null, 0L, 0L, "", "", "", "1", 0, "1", "1", "0", "tbClientList");
        Infos.singleton().appendModalParam(DID_Str);
        ParamActivity_1.MakeDeviceChange(DID_Str);
        // Each lock gets its own log table, named with its DID in hex.
        Infos.singleton().W_db_Open("Create", "Create table IF not EXISTS tbLog_" + DID_Str + TransferDB.CreateLog_sql, null, context, false, null, "");
        ContentValues cv = new ContentValues();
        cv.put("IsPairing", "1");
        Infos.singleton().W_db_Open("Update", "DID_Str=?", args, context, false, cv, "tbDeviceList");

        GlobalVar.Pairing_DID = DID_Str;
        GlobalVar.OpenLock_DID = DID_Str;
        // Queued, not sent here: Transfer_byte holds the frame for the BLE sender.
        GlobalVar.Transfer_byte = ByteWrape.BLE_Send(ByteWrape.BLE_Cmd((byte) 0x0F, (byte) 0x02, new byte[0]));
        GlobalVar.ActMode = "PairingFinish";
        // The DID is returned before the lock confirms; the lock's answer to 0F 02 is judged in
        // PairingFinish.
        return DID_Str;
    }

    /** Each packet after 0F 02; when the lock's answer is whole, the pairing ends. */
    public void PairingFinish(String DID_Str, byte[] bytesSoFar, Context context) {
        // The second byte is the payload length, so the answer is whole at length plus 2 bytes:
        // with 03 there, 5 bytes are needed. Until then the method returns with the session
        // untouched.
        if (bytesSoFar == null || bytesSoFar.length < 2 || bytesSoFar.length < (bytesSoFar[1] & 0xFF) + 2)
            return;
        GlobalVar.Get_byte = null;
        GlobalVar.ActMode = "";
        GlobalVar.ble_Done = true;
        // Status 0 in the low six bits means accepted; an answer under 5 bytes counts as a
        // failure.
        if (bytesSoFar.length < 5 || (bytesSoFar[2] & 0x3F) != 0) {
            Fail("Pair_Fail");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("HideLock", "1");
        Infos.singleton().W_db_Open("Update", "DID_Str=?", new String[]{DID_Str}, context, false, cv, "tbDeviceList");
        GlobalVar.ErrorStatus = "Pairing_OK";
        MyApp.ClosePage = "pair_done";
        GlobalVar.first_run = true;
        PureControl.getInstance(context).AllClear("Pairing_OK");
        GlobalVar.ble_Comm = "";
        MyApp.getLock();
        MyApp.handler_event_UI.post(new CoreDB.RefreshUI("Pairing_Finish", true));
        // QuaretorMain_1's receiver for this action reloads the locks and redraws the home list.
        MyApp.mContext.sendBroadcast(new Intent(MyApp.ListFileter).setPackage(MyApp.mContext.getPackageName()));
        MyHandler.CloseMsg();
    }

    /**
     * Clears ActMode, so no later packet is routed to a pairing step, then asks for message 9.
     */
    private void Fail(String status) {
        GlobalVar.ErrorStatus = status;
        GlobalVar.ActMode = "";
        GlobalVar.Get_byte = null;
        PureControl.getInstance(MyApp.mContext).AllClear(status);
        GlobalVar.ble_Comm = "";
        BLE_UpdateData.Show_Msg(9);
    }
}
