package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.Config;

import java.util.ArrayList;
import java.util.Arrays;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;

import nfc.api.API_DBHelper;
import nfc.api.AccessRight_4byte;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.String_Byte;
import quaretor.server.xml.ParamConvert;

/**
 * The app's way into the main database (API_DBHelper's file): the generic W_db_Open, the row
 * appenders and the getters of locks, clients and the account.
 *
 * No method throws. A failed read gives an empty cursor, "" or 0, so callers can use the result
 * at once.
 */
public class Infos {
    private static Infos mInstance = null;

    private Infos() {
    }

    /** The first non-null context opens the database; any later call may pass null. */
    public static synchronized Infos singleton(Context ctx) {
        API_DBHelper.getInstance(ctx);
        if (mInstance == null) {
            mInstance = new Infos();
        }
        return mInstance;
    }

    /** Works once any context was given here or to API_DBHelper.getInstance. */
    public static Infos singleton() {
        return singleton(null);
    }

    private static SQLiteDatabase db(Context ctx) {
        return API_DBHelper.getInstance(ctx).getWritableDatabase();
    }

    /**
     * mode "Run": sql is a query with its bind args; the cursor is returned, an empty one on error.
     * "Delete" and "Create": sql is any statement, run with args when there are any.
     * "Update": sql is the where clause ("" for every row) of table, set to values; empty values
     * are skipped. All but "Run" return null.
     */
    public Cursor W_db_Open(String mode, String sql, String[] args, Context ctx, boolean isQuery,
                            ContentValues values, String table) {
        try {
            if (mode.equals("Run")) {
                return db(ctx).rawQuery(sql, args);
            } else if (mode.equals("Delete") || mode.equals("Create")) {
                if (args == null) {
                    db(ctx).execSQL(sql);
                } else {
                    db(ctx).execSQL(sql, args);
                }
            } else if (mode.equals("Update")) {
                if (values != null && values.size() > 0) {
                    db(ctx).update(table, values, (sql == null || sql.trim().equals("")) ? null : sql, args);
                }
            }
        } catch (Exception e) {
            new LogException(e, "W_db_Open " + mode);
            if (mode.equals("Run")) {
                return new MatrixCursor(new String[0]);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- row appenders

    private void insert(String table, ContentValues cv) {
        try {
            db(null).insertOrThrow(table, null, cv);
        } catch (Exception e) {
            new LogException(e, "insert " + table);
        }
    }

    private static String hex(byte[] b) {
        return b == null ? "" : String_Byte.bytArrayToHex(b);
    }

    /** One tbDeviceList row; DID_Str and SN_Str are the hex of DID and DID_FID_SN. */
    public void appendDeviceList(String DeviceNM, String DeviceNO, String Administrator, String SIMNO, byte[] DID,
                                 byte[] DID_FID_SN, byte[] DID_Key_RandomSimNO, byte[] SDID_FID_Key,
                                 String Notes, String EnablePIN, String EnableGIN, String NeedDel_Sync,
                                 String NeedPIN_Sync, String NeedGIN_Sync, String HideLock, String EnableBLT,
                                 String NeedBLT_Sync, String GIN, String FPIN, String LowBattery, String UR_NM_Sync,
                                 String NeedFPIN_Sync, String OriginalPIN, String OriginalGIN, String FW_Ver,
                                 int CommSeq_SN, String FID_Str, String LockNM_Sync, String Lock_NickNM, String Otp1,
                                 String Otp2, String Otp3, String Otp4, String Otp5, int RollingNO, String MimeType,
                                 String SimKeyFlag, int LogSN, String Lock_TwoNM, byte[] SeqHashKey,
                                 String PhoneClient, String OTA_Lock, String UnRead, String MACID,
                                 String OriginalMACID, String DuplicateNM, String SetEvent, int Rssi_Distance,
                                 String NewClientEvent, String table) {
        ContentValues cv = new ContentValues();
        cv.put("DeviceNM", DeviceNM);
        cv.put("DeviceNO", DeviceNO);
        cv.put("Administrator", Administrator);
        cv.put("SIMNO", SIMNO);
        cv.put("DID", DID);
        cv.put("DID_FID_SN", DID_FID_SN);
        cv.put("DID_Key_RandomSimNO", DID_Key_RandomSimNO);
        cv.put("SDID_FID_Key", SDID_FID_Key);
        cv.put("DID_Str", hex(DID));
        cv.put("RollingNO", RollingNO);
        cv.put("SN_Str", hex(DID_FID_SN));
        cv.put("Notes", Notes);
        cv.put("EnablePIN", EnablePIN);
        cv.put("EnableGIN", EnableGIN);
        cv.put("NeedDel_Sync", NeedDel_Sync);
        cv.put("NeedPIN_Sync", NeedPIN_Sync);
        cv.put("NeedGIN_Sync", NeedGIN_Sync);
        cv.put("HideLock", HideLock);
        cv.put("EnableBLT", EnableBLT);
        cv.put("NeedBLT_Sync", NeedBLT_Sync);
        cv.put("GIN", GIN);
        cv.put("FPIN", FPIN);
        cv.put("LowBattery", LowBattery);
        cv.put("UR_NM_Sync", UR_NM_Sync);
        cv.put("NeedFPIN_Sync", NeedFPIN_Sync);
        cv.put("OriginalPIN", OriginalPIN);
        cv.put("OriginalGIN", OriginalGIN);
        cv.put("LogSN", LogSN);
        cv.put("FW_Ver", FW_Ver);
        cv.put("CommSeq_SN", CommSeq_SN);
        cv.put("FID_Str", FID_Str);
        cv.put("LockNM_Sync", LockNM_Sync);
        cv.put("Lock_NickNM", Lock_NickNM);
        cv.put("Otp1", Otp1);
        cv.put("Otp2", Otp2);
        cv.put("Otp3", Otp3);
        cv.put("Otp4", Otp4);
        cv.put("Otp5", Otp5);
        cv.put("MimeType", MimeType);
        cv.put("SimKeyFlag", SimKeyFlag);
        cv.put("Lock_TwoNM", Lock_TwoNM);
        cv.put("SeqHashKey", SeqHashKey);
        cv.put("PhoneClient", PhoneClient);
        cv.put("OTA_Lock", OTA_Lock);
        cv.put("UnRead", UnRead);
        cv.put("MACID", MACID);
        cv.put("OriginalMACID", OriginalMACID);
        cv.put("DuplicateNM", DuplicateNM);
        cv.put("SetEvent", SetEvent);
        cv.put("Rssi_Distance", Rssi_Distance);
        cv.put("NewClientEvent", NewClientEvent);
        insert(table, cv);
    }

    /** One tbClientList row; SN_Str and DID_Str are the hex of SN and DID ("00"/"0000" is the admin). */
    public void appendClientList(byte[] DID, String DN, byte[] SN, String UserName, String Administrator,
                                 String Email, long JoinTime, String NickNM, String PIN, String PhoneNM,
                                 String ForceEnablePIN, String FPIN_Sync, byte[] FID, String FID_Str, String IsCard,
                                 byte[] temp_Credential, String NotifyFlag, String DuplicateNM, long AR_TimeStamp,
                                 long DeleteCheck, String ClientStatus, String SuspendFlag, String SuspendSync,
                                 String AccessSync, int CommSeq_SN, String UnRead, String SetEvent, String AR_Type,
                                 String table) {
        ContentValues cv = new ContentValues();
        cv.put("DID", DID);
        cv.put("DN", DN);
        cv.put("UserID", SN);
        cv.put("UserName", UserName);
        cv.put("Administrator", Administrator);
        cv.put("Email", Email);
        cv.put("JoinTime", JoinTime);
        cv.put("NickNM", NickNM);
        cv.put("PIN", PIN);
        cv.put("PhoneNM", PhoneNM);
        cv.put("ForceEnablePIN", ForceEnablePIN);
        cv.put("FPIN_Sync", FPIN_Sync);
        cv.put("SN_Str", hex(SN));
        cv.put("DID_Str", hex(DID));
        cv.put("FID", FID);
        cv.put("FID_Str", FID_Str);
        cv.put("IsCard", IsCard);
        cv.put("temp_Credential", temp_Credential);
        cv.put("NotifyFlag", NotifyFlag);
        cv.put("DuplicateNM", DuplicateNM);
        cv.put("AR_TimeStamp", AR_TimeStamp);
        cv.put("DeleteCheck", Long.toString(DeleteCheck));
        cv.put("ClientStatus", ClientStatus);
        cv.put("SuspendFlag", SuspendFlag);
        cv.put("SuspendSync", SuspendSync);
        cv.put("AccessSync", AccessSync);
        cv.put("CommSeq_SN", CommSeq_SN);
        cv.put("UnRead", UnRead);
        cv.put("SetEvent", SetEvent);
        cv.put("AR_Type", AR_Type);
        insert(table, cv);
    }

    /** One log row; LogSN -2 and -1 mark rows still waiting for the lock's own number. */
    public void appendLog(long EventTime, String UserNM, int Event, byte[] DID, String FID_Str, int LogSN,
                          String NickNM, String additional_data, String Adjust_Flag, String initiator, int LogType,
                          String SN_Str, String table) {
        ContentValues cv = new ContentValues();
        cv.put("EventTime", EventTime);
        cv.put("UserNM", UserNM);
        cv.put("Event", Event);
        cv.put("DID", DID);
        cv.put("DID_Str", hex(DID));
        cv.put("FID_Str", FID_Str);
        cv.put("LogSN", LogSN);
        cv.put("NickNM", NickNM);
        cv.put("additional_data", additional_data);
        cv.put("Adjust_Flag", Adjust_Flag);
        cv.put("initiator", initiator);
        cv.put("LogType", LogType);
        cv.put("SN_Str", SN_Str);
        insert(table, cv);
    }

    /** One tbPRC_TID row; DID_Str and SN_Str are the hex of DID and TID_SN. */
    public void appendPRC_TID(byte[] DID, byte[] SDID_TID_Key, byte[] RandomKey, byte[] TID_SN, String Admin_Client,
                              byte[] Credential, int RollingNO, String FID_Str, String UpdateFlag) {
        ContentValues cv = new ContentValues();
        cv.put("DID", DID);
        cv.put("SDID_TID_Key", SDID_TID_Key);
        cv.put("RandomKey", RandomKey);
        cv.put("TID_SN", TID_SN);
        cv.put("DID_Str", hex(DID));
        cv.put("SN_Str", hex(TID_SN));
        cv.put("Admin_Client", Admin_Client);
        cv.put("RollingNO", RollingNO);
        cv.put("FID_Str", FID_Str);
        cv.put("UpdateFlag", UpdateFlag);
        cv.put("Credential", Credential);
        insert("tbPRC_TID", cv);
    }

    public void appendNewSeqNO(String DID_Str, int SeqNO, int RollingNO, String table) {
        ContentValues cv = new ContentValues();
        cv.put("DID_Str", DID_Str);
        cv.put("SeqNO", SeqNO);
        cv.put("RollingNO", RollingNO);
        insert(table, cv);
    }

    public void appendDeleteList(String UserName, String DID_Str, String NickNM, String FID_Str, String SN_Str,
                                 String DelEmail, String table) {
        ContentValues cv = new ContentValues();
        cv.put("UserName", UserName);
        cv.put("DID_Str", DID_Str);
        cv.put("NickNM", NickNM);
        cv.put("FID_Str", FID_Str);
        cv.put("SN_Str", SN_Str);
        cv.put("DelEmail", DelEmail);
        insert(table, cv);
    }

    public void append_temp_DeviceList(String DID_Str, byte[] SDID_FID_Key, byte[] DID_FID_SN,
                                       byte[] DID_Key_RandomSimNO, String table) {
        ContentValues cv = new ContentValues();
        cv.put("DID_Str", DID_Str);
        cv.put("SDID_FID_Key", SDID_FID_Key);
        cv.put("DID_FID_SN", DID_FID_SN);
        cv.put("DID_Key_RandomSimNO", DID_Key_RandomSimNO);
        insert(table, cv);
    }

    /** One Wi-Fi command row; Flag "0" is waiting to be sent. */
    public void append_tbWifi_Request(String DID_Str, String ClientDID, int CommSEQ, String CommCode, int RollingNO,
                                      int LockSEQ, long LockTIME, byte[] CredentialData, String Flag, String Password,
                                      String UserNM, byte[] AccessData, long StartTime, long EndTime, String table) {
        ContentValues cv = new ContentValues();
        cv.put("DID_Str", DID_Str);
        cv.put("ClientDID", ClientDID);
        cv.put("CommSEQ", CommSEQ);
        cv.put("CommCode", CommCode);
        cv.put("RollingNO", RollingNO);
        cv.put("LockSEQ", LockSEQ);
        cv.put("LockTIME", LockTIME);
        cv.put("CredentialData", CredentialData);
        cv.put("Flag", Flag);
        cv.put("Password", Password);
        cv.put("UserNM", UserNM);
        cv.put("AccessData", AccessData);
        cv.put("StartTime", StartTime);
        cv.put("EndTime", EndTime);
        insert(table, cv);
    }

    /**
     * The parameter rows of a lock paired here, for what the app sets on it: the relock delay (0a)
     * and the illumination (28) of its pages, and the DST period (33) of time_zone_scan. Each has
     * no value until the lock reports its own (a_API_SetProperty.GetProperty_Result) or a page
     * sets one.
     */
    public void appendModalParam(String DID_Str) {
        for (String ParamID_Str : new String[]{"0a", "28", "33"}) {
            ContentValues cv = new ContentValues();
            cv.put("DID_Str", DID_Str);
            cv.put("CustomerID_Str", DID_Str.substring(0, 2));
            cv.put("ModalID_Str", DID_Str.substring(2, 4));
            cv.put("ParamID", String_Byte.HextoByteArray(ParamID_Str));
            cv.put("ParamID_Str", ParamID_Str);
            cv.put("ParamSync", "0");
            insert("tbModalParam", cv);
        }
    }

    // ---------------------------------------------------------------- reads and counters

    /** The first column of the first row, or null when there is none. */
    private String firstString(String sql, String... args) {
        Cursor c = W_db_Open("Run", sql, args, null, true, null, "");
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private String text(String sql, String... args) {
        String s = firstString(sql, args);
        return s == null ? "" : s;
    }

    private long number(String sql, String... args) {
        Cursor c = W_db_Open("Run", sql, args, null, true, null, "");
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    private byte[] blob(String sql, String... args) {
        Cursor c = W_db_Open("Run", sql, args, null, true, null, "");
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    private void set(String table, String column, Object value, String where, String... args) {
        ContentValues cv = new ContentValues();
        if (value instanceof Long) {
            cv.put(column, (Long) value);
        } else {
            cv.put(column, (String) value);
        }
        W_db_Open("Update", where, args, null, false, cv, table);
    }

    private String device(String column, String DID) {
        return text("SELECT " + column + " FROM tbDeviceList WHERE DID_Str=?", DID);
    }

    private String client(String column, String DID, String FID) {
        return text("SELECT " + column + " FROM tbClientList WHERE DID_Str=? AND FID_Str=?", DID, FID);
    }

    private String param(String column) {
        return text("SELECT " + column + " FROM tbParam");
    }

    // ---------------------------------------------------------------- per lock (DID hex)

    public String getLockNameByDID(String DID) {
        return device("DeviceNM", DID);
    }

    public String getFW_Version(String DID) {
        return device("FW_Ver", DID);
    }

    public String getMimeType(String DID) {
        return device("MimeType", DID);
    }

    /** This phone's SN on the lock, as hex. */
    public String getSN_Str(String DID) {
        return device("SN_Str", DID);
    }

    /** The admin's FID; on a lock this phone administers, its own FID. */
    public String getAdminFID(String DID) {
        String fid = device("Admin_FID_Str", DID);
        return fid.equals("") && IsAdmin(DID) ? device("FID_Str", DID) : fid;
    }

    public int getAdminRollingNO(String DID) {
        return (int) number("SELECT RollingNO FROM tbDeviceList WHERE DID_Str=?", DID);
    }

    public int getClientRolling(String DID) {
        return getAdminRollingNO(DID);
    }

    public int getCommSN(String DID) {
        return (int) number("SELECT CommSeq_SN FROM tbDeviceList WHERE DID_Str=?", DID);
    }

    /** Adds step to the lock's command sequence, stores it and returns the new value. */
    public synchronized int getAddCommSN(String DID, int step) {
        int sn = getCommSN(DID) + step;
        set("tbDeviceList", "CommSeq_SN", Long.valueOf(sn), "DID_Str=?", DID);
        return sn;
    }

    /**
     * The lock's 16-byte DID_FID key. It is kept wrapped: SDID_FID_Key (column 8) is the key
     * AES-encrypted under the first 16 bytes of GetSID(MyApp.simNum, DID_Key_RandomSimNO (column 7)).
     * Throws when the lock has no such row or the row holds no keys.
     */
    public byte[] getDID_FID_Key(String DID) throws Exception {
        Cursor c = W_db_Open("Run", "SELECT DID_Key_RandomSimNO, SDID_FID_Key FROM tbDeviceList WHERE DID_Str=?",
                new String[]{DID}, null, true, null, "");
        try {
            if (!c.moveToFirst()) {
                throw new IllegalStateException("no lock " + DID);
            }
            byte[] wrapKey = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, c.getBlob(0)), 16);
            return Arrays.copyOf(AESencrypt.AES_Decrypt(wrapKey, c.getBlob(1)), 16);
        } finally {
            c.close();
        }
    }

    public String getDID_LoginHash(String DID) {
        return device("DID_LoginHash", DID);
    }

    /** The lock is claimed on the cloud (Otp1 "1"). */
    public boolean IsCliam(String DID) {
        return device("Otp1", DID).equals("1");
    }

    /** This phone is the lock's admin: its SN is "00" or "0000". */
    public boolean IsAdmin(String DID) {
        String sn = getSN_Str(DID);
        return sn.equals("00") || sn.equals("0000");
    }

    public boolean IsPaired(String DID) {
        return device("IsPairing", DID).equals("1");
    }

    public String getBatt_Low(String DID) {
        return device("LowBattery", DID);
    }

    public String getTimeZoneID(String DID) {
        return device("TimeZone_country", DID);
    }

    public byte[] getPairDST(String DID) {
        return blob("SELECT PairDST FROM tbDeviceList WHERE DID_Str=?", DID);
    }

    /** The RSSI threshold of touch auto-unlock. */
    public int getTouchConstrain(String DID) {
        return (int) number("SELECT Rssi_Distance FROM tbDeviceList WHERE DID_Str=?", DID);
    }

    /** kind "1" is touch and "0" GPS auto-unlock; AutoUnlock holds the kind that is on. */
    public boolean getAutounlock_Check(String DID, String kind) {
        return device("AutoUnlock", DID).equals(kind);
    }

    public String[] getAllAutoLock(String kind) {
        ArrayList<String> dids = new ArrayList<String>();
        Cursor c = W_db_Open("Run", "SELECT DID_Str FROM tbDeviceList WHERE AutoUnlock=?", new String[]{kind}, null, true, null, "");
        while (c.moveToNext()) {
            dids.add(c.getString(0));
        }
        c.close();
        return dids.toArray(new String[0]);
    }

    public boolean IsAnyGPS() {
        return getAllAutoLock("0").length > 0;
    }

    /** The lock's last delete sequence (tbNewSeqNO.SeqNO). */
    public int getDeleteSN(String DID) {
        return (int) number("SELECT SeqNO FROM tbNewSeqNO WHERE DID_Str=?", DID);
    }

    /** The next Wi-Fi command sequence: step above the highest stored for the lock. */
    public synchronized int getWifiSeqAdd(String DID, int step) {
        return (int) number("SELECT MAX(CommSEQ) FROM tbWifi_Request WHERE DID_Str=?", DID) + step;
    }

    /** The lock has Wi-Fi settings (WifiEnable "1" off, "2" on). */
    public boolean IsWifiPaired(String DID) {
        String w = device("WifiEnable", DID);
        return w.equals("1") || w.equals("2");
    }

    public boolean IsWifiSetup(String DID) {
        return device("WifiEnable", DID).equals("2");
    }

    public boolean IsGatewayPaired(String DID) {
        return number("SELECT COUNT(*) FROM tbGatewayList WHERE DID_Str=?", DID) > 0;
    }

    // ---------------------------------------------------------------- per client (DID, FID)

    public int getClientSeqNObyFID(String DID, String FID) {
        return (int) number("SELECT CommSeq_SN FROM tbClientList WHERE DID_Str=? AND FID_Str=?", DID, FID);
    }

    public long getAR_TimeStamp_Admin(String DID, String FID) {
        return number("SELECT AR_TimeStamp FROM tbClientList WHERE DID_Str=? AND FID_Str=?", DID, FID);
    }

    public String getSN_Str_Client(String DID, String FID) {
        return client("SN_Str", DID, FID);
    }

    public String getClientStatus(String DID, String FID) {
        return client("ClientStatus", DID, FID);
    }

    public String getClientType(String DID, String FID) {
        return client("IsCard", DID, FID);
    }

    public String getClientSuspend(String DID, String FID) {
        return client("SuspendFlag", DID, FID);
    }

    /** The client's code-lock right: its entries and suspend flags in entry order, and its type. */
    public AccessRight_4byte.temp_AR_4byte getAR_4byte(String DID, String FID) {
        AccessRight_4byte.temp_AR_4byte ar = new AccessRight_4byte.temp_AR_4byte();
        Cursor c = W_db_Open("Run", "SELECT AR_Type, AR_4byte, SuspendFlag FROM tbAccessRight_4byte WHERE DID_Str=? AND FID_Str=? ORDER BY EntryNO",
                new String[]{DID, FID}, null, true, null, "");
        while (c.moveToNext()) {
            if (c.getPosition() == 0 && c.getString(0) != null) {
                ar.AR_Type = c.getString(0);
            }
            ar.AR_4byte.add(c.getBlob(1));
            ar.SuspendFlag.add(c.getString(2));
        }
        c.close();
        return ar;
    }

    /** The client's e-mail, or the one kept for a deleted client. */
    public String GetEmailByFID(String FID) {
        String email = text("SELECT Email FROM tbClientList WHERE FID_Str=? AND Email<>''", FID);
        return email.equals("") ? text("SELECT DelEmail FROM tbDeleteList WHERE FID_Str=? AND DelEmail<>''", FID) : email;
    }

    public String getUserNameByFID(String FID) {
        return text("SELECT UserName FROM tbClientList WHERE FID_Str=?", FID);
    }

    /**
     * A new client of this kind ("", "Code", "NetCode", "Card", "VariCode") can be added: some lock
     * this phone administers is of a model whose entry in list (a MyApp.getParam support list) is "1".
     */
    public boolean SupportClientType(ArrayList<String> list, String kind) {
        ParamConvert models = new ParamConvert(null);
        boolean supported = false;
        Cursor c = W_db_Open("Run", "SELECT DID_Str FROM tbDeviceList WHERE SN_Str='00' OR SN_Str='0000'", null, null, true, null, "");
        while (!supported && c.moveToNext()) {
            int i = models.getIndexByDID(c.getString(0));
            supported = i >= 0 && i < list.size() && list.get(i).equals("1");
        }
        c.close();
        return supported;
    }

    // ---------------------------------------------------------------- account (tbParam)

    /** "1" logged in, "3" restoring; never null. */
    public String getLogin() {
        return param("IsLogin");
    }

    public boolean isRegistered() {
        return !getToken().equals("");
    }

    public String getFid() {
        return param("FID");
    }

    public String getUserName() {
        return param("UseNM");
    }

    public String getEmail() {
        return param("Email");
    }

    public boolean hasEmail() {
        return !getEmail().equals("");
    }

    public String getToken() {
        return param("Token");
    }

    public String getBackendDomain() {
        return Config.isProduction ? Config.BACKEND_DOMAIN_PRODUCTION : Config.BACKEND_DOMAIN_TESTBED;
    }

    /** The stored RSSI threshold, a positive number. */
    public int getRSSI() {
        return (int) number("SELECT RSSI FROM tbParam");
    }

    public String getGcmRegistrationId() {
        return param("gcmID");
    }

    public String get_GCMID() {
        return param("gcmID");
    }

    /** key is "LoginSimpleHash", "LoginNO" or "LoginTime"; the last two are numbers. */
    public String getLogin_Hash(String key) {
        if (key.equals("LoginSimpleHash") || key.equals("LoginNO") || key.equals("LoginTime")) {
            return param(key);
        }
        return "";
    }

    /** The login hash is stored. */
    public boolean IsXML_LoginHashDone() {
        return !param("LoginSimpleHash").equals("");
    }

    public boolean IsCloudCentri() {
        return param("CloudCentric").equals("1");
    }

    /** 0 access-denied trigger, 1 the key, 2 self-unlock trigger ("1" on). */
    public String IFTTT_Value(int i) {
        switch (i) {
            case 0:
                return param("IFTTT_Denied");
            case 1:
                return param("SecretKey");
            case 2:
                return param("IFTTT_Lock");
            default:
                return "";
        }
    }

    /** Adds one to the backup number, stores it and returns it. */
    public synchronized int getBackupNO_Add() {
        int n = (int) number("SELECT BackupNO FROM tbParam") + 1;
        set("tbParam", "BackupNO", Long.valueOf(n), "");
        return n;
    }

    /** Adds one to the gateway's command sequence, stores it and returns it. */
    public synchronized int getAddGatewaySN(String GatewayID) {
        int n = (int) number("SELECT MAX(GW_Rolling) FROM tbGatewayList WHERE GatewayID=?", GatewayID) + 1;
        set("tbGatewayList", "GW_Rolling", Long.valueOf(n), "GatewayID=?", GatewayID);
        return n;
    }

    /** The gateway's key, from the row that holds it (a restore adds rows per lock without one). */
    public byte[] getGatewayList_APP_MAC_Key(String GatewayID) {
        return blob("SELECT APP_MAC_Key FROM tbGatewayList WHERE GatewayID=? AND APP_MAC_Key IS NOT NULL", GatewayID);
    }

    /** The table exists in the main database. */
    public boolean IsTableWork(String table) {
        return number("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", table) > 0;
    }

    /** Forgets the login: the flag, the token and the login hash. */
    public void clear() {
        ContentValues cv = new ContentValues();
        cv.put("IsLogin", "0");
        cv.put("Token", "");
        cv.put("LoginSimpleHash", "");
        cv.put("LoginNO", "0");
        cv.put("LoginTime", "0");
        W_db_Open("Update", "", null, null, false, cv, "tbParam");
    }
}
