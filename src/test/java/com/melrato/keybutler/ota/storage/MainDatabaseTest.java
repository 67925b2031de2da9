/*
 * Checks the app database that Infos.W_db_Open and its helpers reach. W_db_Open takes an operation
 * ("Update", "Run" or "Create"), a where clause or SQL, its arguments, a context, whether a cursor
 * comes back, the values, and a table name. The tests cover: the schema on a fresh install;
 * storing locks and clients with the long append methods; reading rows by column name and by
 * position; key unwrapping; command sequence numbers; access rights; log splitting; and sync
 * flags. Several tests read columns by index, so they fix the column order of tbDeviceList,
 * tbClientList and the per-lock log tables that other code reads by position.
 */
package com.melrato.keybutler.ota.storage;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;

import general.ssl.nfc.Call_SSL;

import java.util.Arrays;

import nfc.api.API_DB_Check_Write;
import nfc.api.AccessRight_4byte;
import nfc.api.TransferDB;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainDatabaseTest {
    /**
     * The same lock id as bytes and as the lowercase hex string that where clauses and per-lock
     * table names use. The two must match.
     */
    private static final byte[] DID = String_Byte.HextoByteArray("0a1b2c3d4e5f60718293a4b5c6d7e8f9");
    private static final String DID_STR = "0a1b2c3d4e5f60718293a4b5c6d7e8f9";
    private Context ctx;
    private Infos infos;

    /** Each test starts on a fresh install (TestMyApp gives it fresh singletons). */
    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        infos = Infos.singleton(ctx);
    }

    /** As PairProcedure stores a lock it has just paired (admin, SN 0000). */
    private void pairLock(int rolling, int lastSN) {
        // rolling ends up in column 10 and lastSN in column 28. The owner FID ab12, SN bytes {0,0}
        // and the two MAC values are what the tests read back.
        infos.appendDeviceList("Front door", "rs2100", "Amy", "sim", DID, new byte[]{0, 0}, new byte[16], new byte[16],
                "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", "1.0.0", 0, "ab12", "", "", "0", "", "", "",
                "", rolling, "mime/00", "1", lastSN, "", new byte[16], "", "1", "1", "11:22:33:44", "AA:BB:11:22:33:44",
                "", "1", 0, "1", "tbDeviceList");
    }

    @Test
    public void freshInstallHasTheSchemaAndAnAccountRow() {
        for (String table : new String[]{"tbDeviceList", "tbClientList", "tbDeleteList", "tbAccessRight",
                "tbAccessRight_4byte", "tbPRC_TID", "tbtemp_DeviceList", "tbNewSeqNO", "tbLog", "tbModalParam",
                "tbGatewayList", "tbWifi_Request", "tbWifi_Response", "tbMfg_PLM5100", "tbParam", "tbSecurity",
                "tbLog_Trigger", "tbTempBackup", "tbTempPRC_TID"}) {
            // Every table the app uses must exist. IsTableWork returns false for a missing table.
            assertTrue(table, Infos.singleton().IsTableWork(table));
        }
        assertFalse(infos.IsTableWork("tbNothing"));
        // A fresh tbParam row reads as signed out, with no user name and not registered.
        assertEquals("0", infos.getLogin());
        assertEquals("", infos.getUserName());
        assertFalse(infos.isRegistered());
    }

    @Test
    public void pairedLockIsReadBackByGetLockAndByPosition() {
        pairLock(7, 42);
        // The rename through an Update shows that the row is found by DID_Str.
        infos.W_db_Open("Update", "DID_Str=?", new String[]{DID_STR}, ctx, false, values("DeviceNM", "Back door"), "tbDeviceList");

        // MyApp.getLock()
        Cursor c = infos.W_db_Open("Run", "SELECT MACID, DID_Str, OriginalMACID, SN_Str, DeviceNM FROM tbDeviceList  ", null, ctx, true, null, "");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("11:22:33:44", c.getString(0));
        assertEquals(DID_STR, c.getString(1));
        assertEquals("AA:BB:11:22:33:44", c.getString(2));
        assertEquals("0000", c.getString(3));
        assertEquals("Back door", c.getString(4));
        c.close();

        // IdoDep_Interface and BLE_UpdateData read the row by position.
        c = infos.W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=?", new String[]{DID_STR}, ctx, true, null, "");
        c.moveToFirst();
        // By position, column 5 is the DID blob, 6 the SN bytes, 8 a 16-byte field, 10 the rolling
        // value (7) and 28 the last SN (42).
        assertArrayEquals(DID, c.getBlob(5));
        assertArrayEquals(new byte[]{0, 0}, c.getBlob(6));
        assertEquals(16, c.getBlob(8).length);
        assertEquals(7, c.getInt(10));
        assertEquals(42, c.getInt(28));
        c.close();
        // The lock was stored with SN 0000 and owner FID ab12, so this account is its admin.
        assertTrue(infos.IsAdmin(DID_STR));
        assertEquals("ab12", infos.getAdminFID(DID_STR));
    }

    @Test
    public void lockKeyIsUnwrappedAsARestoreWrapsIt() throws Exception {
        // Download_Convert wraps the plain key under RandomSimNO(random) = GetSID(simNum, random)[0..16].
        byte[] key = String_Byte.HextoByteArray("00112233445566778899aabbccddeeff");
        byte[] random = String_Byte.HextoByteArray("0f0e0d0c0b0a09080706050403020100");
        byte[] sim = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, random), 16);
        byte[] wrapped = Arrays.copyOf(NDKactivity.CallAesEncrypt(key, sim), 16);
        // The wrapped key and its random go into the two 16-byte blob arguments. getDID_FID_Key
        // must return the plain key from them.
        infos.appendDeviceList("Lock", "", "", "", DID, new byte[]{0, 0}, random, wrapped,
                "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", "", 0, "ab12", "", "", "", "", "", "", "",
                0, "mime", "1", 0, "", null, "", "", "1", "", "", "", "", 0, "1", "tbDeviceList");
        assertArrayEquals(key, infos.getDID_FID_Key(DID_STR));
    }

    @Test
    public void updateWithEmptyWhereSetsEveryRowAndFailedQueryIsEmpty() {
        // An empty where clause updates every row of tbParam, here setting the login flag.
        infos.W_db_Open("Update", "", null, ctx, false, values("IsLogin", "1"), "tbParam");
        assertEquals("1", infos.getLogin());
        // A statement that fails gives an empty cursor, not an exception.
        assertEquals(0, infos.W_db_Open("Run", "SELECT * FROM tbNothing", null, ctx, true, null, "").getCount());
    }

    @Test
    public void commandSequenceIncrementsAndIsStored() {
        pairLock(0, 0);
        // getAddCommSN adds the step to the stored sequence and returns the new value: 0+1=1, then
        // 1+2=3. getCommSN reads the 3 back.
        assertEquals(1, infos.getAddCommSN(DID_STR, 1));
        assertEquals(3, infos.getAddCommSN(DID_STR, 2));
        assertEquals(3, infos.getCommSN(DID_STR));
    }

    @Test
    public void clientRowKeepsItsPositionsAndOnlySN00IsAdmin() {
        // The SN byte 0x05 is stored as the hex text "05" in column 13. The name is in column 4,
        // the second name in 8, the FID in 16 and "Q" in 17. Sequence number 9 is read back by
        // FID.
        infos.appendClientList(DID, "Front door", new byte[]{0x05}, "Bob", "Y", "", 1000L, "Bobby", "", "", "", "",
                new byte[16], "cd34", "Q", null, null, null, 0, 0, "", "", "", "1", 9, "1", "1", "0", "tbClientList");
        Cursor c = infos.W_db_Open("Run", "SELECT * FROM tbClientList where DID_Str=? and FID_Str=?", new String[]{DID_STR, "cd34"}, ctx, true, null, "");
        c.moveToFirst();
        assertEquals("Bob", c.getString(4));
        assertEquals("Bobby", c.getString(8));
        assertEquals("05", c.getString(13));
        assertEquals("cd34", c.getString(16));
        assertEquals("Q", c.getString(17));
        c.close();
        assertEquals(9, infos.getClientSeqNObyFID(DID_STR, "cd34"));

        infos.appendDeviceList("Lock", "", "", "sim", DID, new byte[]{0x05}, new byte[16], new byte[16],
                "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", "", 0, "cd34", "", "", "", "", "", "", "",
                0, "mime", "1", 0, "", null, "", "", "1", "", "", "", "", 0, "1", "tbDeviceList");
        // A lock stored with SN bytes {0x05} is not admin. After SN_Str is set to "00" the same
        // row is admin, just as the row stored with SN 0000 is.
        assertFalse(infos.IsAdmin(DID_STR));
        infos.W_db_Open("Update", "DID_Str=?", new String[]{DID_STR}, ctx, false, values("SN_Str", "00"), "tbDeviceList");
        assertTrue(infos.IsAdmin(DID_STR));
    }

    @Test
    public void clientTypeIsOfferedWhenAnAdministeredLockSupportsIt() {
        // DID model 0a1b is not in the table; a lock of model 0201 (code lock) is.
        pairLock(0, 0);
        // With only the first lock stored, the BLE client type is not offered.
        assertFalse(infos.SupportClientType(MyApp.getParam.IsBLE, ""));
        byte[] codeLock = String_Byte.HextoByteArray("02010000000000000000000000000001");
        infos.appendDeviceList("Code lock", "", "", "", codeLock, new byte[]{0, 0}, null, null,
                "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", "", 0, "ab12", "", "", "", "", "", "", "",
                0, "mime", "1", 0, "", null, "", "", "1", "", "", "", "", 0, "1", "tbDeviceList");
        assertTrue(infos.SupportClientType(MyApp.getParam.IsCode, "Code"));
        assertFalse(infos.SupportClientType(MyApp.getParam.IsNFC_Phone, ""));
    }

    @Test
    public void codeLockRightComesBackInEntryOrder() {
        // Twelve bytes make three 4-byte entries. The all-zero middle entry still counts, the
        // third comes back as 5,6,7,8, and index 1 reads SuspendFlag "1".
        byte[] entries = {1, 2, 3, 4, 0, 0, 0, 0, 5, 6, 7, 8};
        new AccessRight_4byte().Byte40ToDB(entries, DID_STR, "cd34", new byte[]{0x05});
        AccessRight_4byte.temp_AR_4byte ar = infos.getAR_4byte(DID_STR, "cd34");
        assertEquals(3, ar.AR_4byte.size());
        assertArrayEquals(new byte[]{5, 6, 7, 8}, ar.AR_4byte.get(2));
        assertEquals("1", ar.SuspendFlag.get(1));
    }

    @Test
    public void splitLogCopiesRowsPerLockAndDropLogTablesRemovesThem() {
        // One log row for the lock. SplitLog copies it into tbLog_ plus the DID hex, with the time
        // in column 1, the name in 2, 11 in 3, the FID in 6 and -2 in 7.
        infos.appendLog(1000L, "Amy", 11, DID, "ab12", -2, "", "", "0", "", 0, "0000", "tbLog");
        TransferDB t = new TransferDB(ctx);
        t.SplitLog();
        Cursor c = infos.W_db_Open("Run", "select * FROM tbLog_" + DID_STR, null, ctx, true, null, "");
        c.moveToFirst();
        assertEquals(1000L, c.getLong(1));
        assertEquals("Amy", c.getString(2));
        assertEquals(11, c.getInt(3));
        assertEquals("ab12", c.getString(6));
        assertEquals(-2, c.getInt(7));
        c.close();
        // DropLogTables drops the per-lock log table but leaves tbLog and tbLog_Trigger.
        t.DropLogTables();
        assertFalse(infos.IsTableWork("tbLog_" + DID_STR));
        assertTrue(infos.IsTableWork("tbLog_Trigger"));
        assertTrue(infos.IsTableWork("tbLog"));
    }

    @Test
    public void nameFlagsGiveTheStatusUntilCleared() {
        pairLock(0, 0);
        // With both name flags set, the status is Lock_User_Sync. Clearing the user-name flag
        // gives ChangeLock_Sync, and clearing both gives an empty status.
        API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "1", DID_STR, ctx);
        API_DB_Check_Write.SetDB_Mark("tbDeviceList", "LockNM_Sync", "1", DID_STR, ctx);
        assertEquals("Lock_User_Sync", API_DB_Check_Write.Check_Status(DID, ctx));
        API_DB_Check_Write.SetDB_Mark("tbDeviceList", "UR_NM_Sync", "0", DID_STR, ctx);
        assertEquals("ChangeLock_Sync", API_DB_Check_Write.Check_Status(DID, ctx));
        API_DB_Check_Write.SetDB_Mark("tbDeviceList", "LockNM_Sync", "0", DID_STR, ctx);
        assertEquals("", API_DB_Check_Write.Check_Status(DID, ctx));
    }

    /**
     * A ContentValues with a single pair, for the Update calls.
     */
    private static ContentValues values(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(key, value);
        return cv;
    }
}
