package nfc.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The helper of the main database, the file that holds every tb* table. Infos reaches the same
 * file through this helper, so both ways of writing see the same rows.
 *
 * Every read of these tables is by position (SELECT * and getBlob(n)), so the column order below
 * is part of the schema. A number in a comment is the position a caller reads.
 */
public class API_DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "Infos.db";
	private static final int DB_VERSION = 1;

	private static API_DBHelper mInstance = null;

	private API_DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * The first non-null context builds the helper, with its application context. Later calls,
	 * also with a null context, get the same helper; it is null until a context was given once.
	 */
	public static synchronized API_DBHelper getInstance(Context context) {
		if (mInstance == null && context != null) {
			mInstance = new API_DBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	/** A fresh install gets every table, and the single account rows of tbParam and tbSecurity. */
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : CREATE_TABLES) {
			db.execSQL(sql);
		}
		db.execSQL("INSERT INTO tbParam (UseNM) VALUES ('')");
		db.execSQL("INSERT INTO tbSecurity (UserName) VALUES ('')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static final String[] CREATE_TABLES = {
		// 5 DID, 6 DID_FID_SN, 7 DID_Key_RandomSimNO, 8 SDID_FID_Key, 10 RollingNO, 28 LogSN.
		// Columns 1 to 51 take Infos.appendDeviceList's arguments; DID_Str and SN_Str are the hex
		// of DID and DID_FID_SN.
		"CREATE TABLE tbDeviceList (SN INTEGER PRIMARY KEY AUTOINCREMENT, DeviceNM TEXT, DeviceNO TEXT, "
			+ "Administrator TEXT, SIMNO TEXT, DID BLOB, DID_FID_SN BLOB, DID_Key_RandomSimNO BLOB, SDID_FID_Key BLOB, "
			+ "DID_Str TEXT, RollingNO INTEGER, SN_Str TEXT, Notes TEXT, EnablePIN TEXT, EnableGIN TEXT, "
			+ "NeedDel_Sync TEXT, NeedPIN_Sync TEXT, NeedGIN_Sync TEXT, HideLock TEXT, EnableBLT TEXT, NeedBLT_Sync TEXT, "
			+ "GIN TEXT, FPIN TEXT, LowBattery TEXT, UR_NM_Sync TEXT, NeedFPIN_Sync TEXT, OriginalPIN TEXT, OriginalGIN TEXT, "
			+ "LogSN INTEGER, FW_Ver TEXT, CommSeq_SN INTEGER, FID_Str TEXT, LockNM_Sync TEXT, Lock_NickNM TEXT, "
			+ "Otp1 TEXT, Otp2 TEXT, Otp3 TEXT, Otp4 TEXT, Otp5 TEXT, MimeType TEXT, SimKeyFlag TEXT, Lock_TwoNM TEXT, "
			+ "SeqHashKey BLOB, PhoneClient TEXT, OTA_Lock TEXT, UnRead TEXT, MACID TEXT, OriginalMACID TEXT, "
			+ "DuplicateNM TEXT, SetEvent TEXT, Rssi_Distance INTEGER, NewClientEvent TEXT, "
			+ "Admin_FID_Str TEXT, TimeZone_country TEXT, PairDST BLOB, DST_Enable TEXT, IsPairing TEXT, "
			+ "AutoUnlock TEXT, IsGPS_Unlock TEXT, ConstraintEnable TEXT, Locate_Distance INTEGER, Locate_X REAL, "
			+ "Locate_Y REAL, DID_LoginHash TEXT, BatteryDate TEXT, WifiEnable TEXT)",
		// 4 UserName, 8 NickNM, 13 SN_Str, 16 FID_Str, 17 IsCard. Columns 1 to 30 take
		// Infos.appendClientList's arguments; SN_Str and DID_Str are the hex of UserID and DID.
		"CREATE TABLE tbClientList (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID BLOB, DN TEXT, UserID BLOB, "
			+ "UserName TEXT, Administrator TEXT, Email TEXT, JoinTime INTEGER, NickNM TEXT, PIN TEXT, PhoneNM TEXT, "
			+ "ForceEnablePIN TEXT, FPIN_Sync TEXT, SN_Str TEXT, DID_Str TEXT, FID BLOB, FID_Str TEXT, IsCard TEXT, "
			+ "temp_Credential BLOB, NotifyFlag TEXT, DuplicateNM TEXT, AR_TimeStamp INTEGER, DeleteCheck TEXT, "
			+ "ClientStatus TEXT, SuspendFlag TEXT, SuspendSync TEXT, AccessSync TEXT, CommSeq_SN INTEGER, "
			+ "UnRead TEXT, SetEvent TEXT, AR_Type TEXT, Nick_UserNM TEXT)",
		// 1 UserName, 4 FID_Str.
		"CREATE TABLE tbDeleteList (SN INTEGER PRIMARY KEY AUTOINCREMENT, UserName TEXT, DID_Str TEXT, NickNM TEXT, "
			+ "FID_Str TEXT, SN_Str TEXT, DelEmail TEXT, ClientType TEXT, RecordTime INTEGER, AR_TimeStamp INTEGER)",
		// 1, 2 and 4 are read as text, 2 is the role type, 3 the weekday blob and 19 the fixed key.
		"CREATE TABLE tbAccessRight (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT, AR_Type TEXT, WeekDay BLOB, "
			+ "FID_Str TEXT, SN_Str TEXT, AccessData BLOB, EncAccessData BLOB, StartDate INTEGER, StartTime INTEGER, "
			+ "Duration INTEGER, EndDate INTEGER, EndTime INTEGER, MonthMark BLOB, PatternNO INTEGER, DayString TEXT, "
			+ "AccessStatus TEXT, Access_Sync TEXT, Mode TEXT, FixedKey BLOB)",
		// One row per 4-byte entry of a code lock.
		"CREATE TABLE tbAccessRight_4byte (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT, FID_Str TEXT, "
			+ "SN_Str TEXT, AR_Type TEXT, EntryNO INTEGER, AR_4byte BLOB, SuspendFlag TEXT, AccessStatus TEXT, "
			+ "Access_Sync TEXT, TempAccessCode TEXT, SettingStr TEXT)",
		// 2 SDID_TID_Key, 4 TID_SN, 12 Credential (48 bytes).
		"CREATE TABLE tbPRC_TID (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID BLOB, SDID_TID_Key BLOB, RandomKey BLOB, "
			+ "TID_SN BLOB, DID_Str TEXT, SN_Str TEXT, Admin_Client TEXT, RollingNO INTEGER, FID_Str TEXT, "
			+ "UpdateFlag TEXT, FID BLOB, Credential BLOB)",
		"CREATE TABLE tbTempPRC_TID (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT)",
		// 2 SDID_FID_Key, 3 DID_FID_SN, 4 DID_Key_RandomSimNO.
		"CREATE TABLE tbtemp_DeviceList (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT, SDID_FID_Key BLOB, "
			+ "DID_FID_SN BLOB, DID_Key_RandomSimNO BLOB)",
		"CREATE TABLE tbNewSeqNO (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT, SeqNO INTEGER, "
			+ "RollingNO INTEGER, AR_TimeStamp INTEGER)",
		"CREATE TABLE tbLog" + TransferDB.CreateLog_sql,
		"CREATE TABLE tbLog_Trigger (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT)",
		"CREATE TABLE tbTempBackup (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT)",
		// 4 ParamID, 7 Value.
		"CREATE TABLE tbModalParam (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT, CustomerID_Str TEXT, "
			+ "ModalID_Str TEXT, ParamID BLOB, ParamID_Str TEXT, ParamSync TEXT, Value BLOB, Value_Str TEXT)",
		"CREATE TABLE tbGatewayList (SN INTEGER PRIMARY KEY AUTOINCREMENT, GatewayID TEXT, DID_Str TEXT, MACID TEXT, "
			+ "GatewayMiss INTEGER, APP_MAC_Key BLOB, GatewayModel TEXT, GatewayNM TEXT, Code_Ver TEXT, FW_Ver TEXT, "
			+ "PlainID TEXT, Token TEXT, GW_Rolling INTEGER, SSID TEXT)",
		"CREATE TABLE tbWifi_Request (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT, ClientDID TEXT, "
			+ "CommSEQ INTEGER, CommCode TEXT, RollingNO INTEGER, LockSEQ INTEGER, LockTIME INTEGER, CredentialData BLOB, "
			+ "Flag TEXT, Password TEXT, UserNM TEXT, AccessData BLOB, StartTime INTEGER, EndTime INTEGER, "
			+ "AssignDID TEXT, GatewayID TEXT, State TEXT, CommType TEXT)",
		"CREATE TABLE tbWifi_Response (SN INTEGER PRIMARY KEY AUTOINCREMENT, DID_Str TEXT, CommCode TEXT, "
			+ "RollingNO INTEGER, LockSEQ INTEGER)",
		// 1 MfgID (hex).
		"CREATE TABLE tbMfg_PLM5100 (SN INTEGER PRIMARY KEY AUTOINCREMENT, MfgID TEXT)",
		// The account: one row, updated with an empty where clause.
		"CREATE TABLE tbParam (UseNM TEXT DEFAULT '', IsLogin TEXT DEFAULT '0', IsPassword TEXT, IsBackup TEXT, "
			+ "TutorialShow TEXT, DiagnosisLog TEXT, CloudCentric TEXT, BackupNO INTEGER DEFAULT 0, Email TEXT, "
			+ "IFTTT_Denied TEXT, IFTTT_Lock TEXT, SecretKey TEXT, gcmID TEXT, JPUSH TEXT, FID TEXT, Token TEXT, "
			+ "RSSI INTEGER DEFAULT 0, LoginSimpleHash TEXT, LoginNO TEXT DEFAULT '0', LoginTime TEXT DEFAULT '0')",
		"CREATE TABLE tbSecurity (FID BLOB, UserName TEXT)",
	};
}
