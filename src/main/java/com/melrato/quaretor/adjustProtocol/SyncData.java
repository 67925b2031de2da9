package com.melrato.quaretor.adjustProtocol;

import android.content.Context;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ByteWrape;

import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * The sync request (protocols before 7, and the layout all protocols share): command async
 * (05 03 when empty), data [session answer 16][action][flags][LogSN 4] where LogSN is the last log
 * number this phone holds. The lock answers with its clients and the logs after LogSN. With action
 * 01 (IPA) the right for the card or fob to add follows: the portion of AccessRight.temp_AccessData.
 */
public class SyncData {

    public static byte[] Sync_DataIN(byte[] response16, byte[] async, byte[] DID, String mode, String s, byte[] action,
                                     byte[] flags, int logSN, Context context, boolean b1) throws Exception {
        return Build(response16, async, action, flags, logSN);
    }

    static byte[] Build(byte[] response16, byte[] async, byte[] action, byte[] flags, int logSN) {
        if (response16 == null)
            return null;
        byte cls = async != null && async.length >= 2 ? async[0] : 0x05;
        byte sub = async != null && async.length >= 2 ? async[1] : 0x03;
        byte[] data = new byte[22];
        System.arraycopy(Arrays.copyOf(response16, 16), 0, data, 0, 16);
        data[16] = action != null && action.length > 0 ? action[0] : 0x00;
        data[17] = flags != null && flags.length > 0 ? flags[0] : 0x00;
        System.arraycopy(String_Byte.IntToBytes(logSN), 0, data, 18, 4);
        if (data[16] == 0x01 && AccessRight.temp_AccessData != null)
            data = NDKactivity.CombineCode(data, new AccessRight(null).AR_Portion(AccessRight.temp_AccessData));
        return ByteWrape.BLE_Cmd(cls, sub, data);
    }

    /** Before the reply is stored: the lock's log table exists and replies are read at OffSet 14. */
    public static void Sync_2nd(String DID_Str, Context context) {
        GlobalVar.OffSet = 14;
        Infos.singleton().W_db_Open("Create", "Create table IF not EXISTS tbLog_" + DID_Str + TransferDB.CreateLog_sql, null, context, false, null, "");
    }
}
