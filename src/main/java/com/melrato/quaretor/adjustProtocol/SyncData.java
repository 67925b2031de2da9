package com.melrato.quaretor.adjustProtocol;

import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ByteWrape;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.TransferDB;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * The sync request (protocols before 7, and the layout all protocols share): command async
 * (05 03 when empty), data [session answer 16][action][flags][LogSN 4] where LogSN is the last log
 * number this phone holds. The lock answers with its clients and the logs after LogSN.
 * From the lock's admin the request also carries the client changes that wait for the lock:
 * [count], then per change [kind][client FID 16], kind 1 with the client's 16-byte right
 * (tbClientList.AccessSync '1'), 2 suspend and 3 resume (SuspendSync '1', by SuspendFlag), 4 delete
 * (tbDeleteList, newest first, while tbDeviceList.NeedDel_Sync is '1'). The end of the admin's sync clears those
 * marks (BLE_UpdateData.OtherAction, API_Device_Oriented). With action 01 (IPA) the right for the
 * card or fob to add comes first: the portion of AccessRight.temp_AccessData, then the changes.
 */
public class SyncData {

    /** Bytes of changes in one request: it stays within a command's 255 bytes, and over NFC within a record. */
    private static final int ROOM = 200;

    public static byte[] Sync_DataIN(byte[] response16, byte[] async, byte[] DID, String mode, String s, byte[] action,
                                     byte[] flags, int logSN, Context context, boolean b1) throws Exception {
        return Build(response16, async, action, flags, logSN, DID);
    }

    static byte[] Build(byte[] response16, byte[] async, byte[] action, byte[] flags, int logSN, byte[] DID) {
        if (response16 == null)
            return null;
        byte cls = async != null && async.length >= 2 ? async[0] : 0x05;
        byte sub = async != null && async.length >= 2 ? async[1] : 0x03;
        byte act = action != null && action.length > 0 ? action[0] : 0x00;
        byte[] changes = ClientChanges(String_Byte.bytArrayToHex(DID));
        if (act == 0x01 && AccessRight.temp_AccessData != null)
            changes = NDKactivity.CombineCode(new AccessRight(null).AR_Portion(AccessRight.temp_AccessData), changes);
        byte[] data = new byte[22 + changes.length];
        System.arraycopy(Arrays.copyOf(response16, 16), 0, data, 0, 16);
        data[16] = act;
        data[17] = flags != null && flags.length > 0 ? flags[0] : 0x00;
        System.arraycopy(String_Byte.IntToBytes(logSN), 0, data, 18, 4);
        System.arraycopy(changes, 0, data, 22, changes.length);
        return ByteWrape.BLE_Cmd(cls, sub, data);
    }

    /** The client changes of the lock for its sync request; none when this phone is not its admin. */
    private static byte[] ClientChanges(String DID_Str) {
        if (!Infos.singleton().IsAdmin(DID_Str))
            return new byte[0];
        Cursor c = Infos.singleton().W_db_Open("Run",
                "SELECT 1, c.FID_Str, a.AccessData FROM tbClientList c JOIN tbAccessRight a ON a.DID_Str=c.DID_Str AND a.FID_Str=c.FID_Str"
                        + " WHERE c.DID_Str=? AND c.AccessSync='1' AND c.SN_Str<>'00' AND c.SN_Str<>'0000'"
                        + " UNION ALL SELECT CASE SuspendFlag WHEN '1' THEN 2 ELSE 3 END, FID_Str, NULL FROM tbClientList WHERE DID_Str=? AND SuspendSync='1'"
                        + " UNION ALL SELECT 4, FID_Str, NULL FROM (SELECT FID_Str FROM tbDeleteList WHERE DID_Str=?"
                        + " AND FID_Str NOT IN (SELECT FID_Str FROM tbClientList WHERE DID_Str=?)"
                        + " AND EXISTS (SELECT 1 FROM tbDeviceList WHERE DID_Str=? AND NeedDel_Sync='1') ORDER BY SN DESC)",
                new String[]{DID_Str, DID_Str, DID_Str, DID_Str, DID_Str}, null, true, null, "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = 0;
        for (; c.moveToNext() && out.size() + (c.getInt(0) == 1 ? 33 : 17) <= ROOM; count++) {
            out.write(c.getInt(0));
            out.write(Arrays.copyOf(String_Byte.HextoByteArray(c.getString(1)), 16), 0, 16);
            if (c.getInt(0) == 1)
                out.write(Arrays.copyOf(c.getBlob(2), 16), 0, 16);
        }
        c.close();
        return count == 0 ? new byte[0] : NDKactivity.CombineCode(new byte[]{(byte) count}, out.toByteArray());
    }

    /** Before the reply is stored: the lock's log table exists and replies are read at OffSet 14. */
    public static void Sync_2nd(String DID_Str, Context context) {
        GlobalVar.OffSet = 14;
        Infos.singleton().W_db_Open("Create", "Create table IF not EXISTS tbLog_" + DID_Str + TransferDB.CreateLog_sql, null, context, false, null, "");
    }
}
