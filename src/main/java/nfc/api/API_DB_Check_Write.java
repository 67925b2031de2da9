package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.data_handle.a_Password_BLE_way;

import quaretor.wifi.comm.password_class;

import nfc.api.general_fun.String_Byte;

/**
 * The work a lock still waits for, read from the flags of the main database, and the writes that
 * set or clear those flags.
 */
public class API_DB_Check_Write {

	/**
	 * The pending step for the lock, first match wins: "Client_Send_TID" (a tbPRC_TID row with
	 * Admin_Client "C"; on the admin's phone, which marked it for a phone client it added, the mark
	 * is cleared as it is answered, so it is taken once), "OTA_Update" (a tbPRC_TID row with
	 * UpdateFlag "1"), then the name flags of tbDeviceList: both UR_NM_Sync and LockNM_Sync "1" give
	 * "Lock_User_Sync", one of them "ChangeNM_Sync" or "ChangeLock_Sync". Otherwise "".
	 */
	public static String Check_Status(byte[] DID, Context context) {
		String DID_Str = String_Byte.bytArrayToHex(DID);
		if (number("SELECT COUNT(*) FROM tbPRC_TID WHERE DID_Str=? AND Admin_Client='C'", DID_Str, context) > 0) {
			if (Infos.singleton(context).IsAdmin(DID_Str))
				SetDB_Mark("tbPRC_TID", "Admin_Client", "", DID_Str, context);
			return "Client_Send_TID";
		}
		if (number("SELECT COUNT(*) FROM tbPRC_TID WHERE DID_Str=? AND UpdateFlag='1'", DID_Str, context) > 0)
			return "OTA_Update";
		boolean userName = NameWaits(DID_Str, context);
		boolean lockName = number("SELECT COUNT(*) FROM tbDeviceList WHERE DID_Str=? AND LockNM_Sync='1'", DID_Str, context) > 0;
		if (userName && lockName)
			return "Lock_User_Sync";
		if (userName)
			return "ChangeNM_Sync";
		if (lockName)
			return "ChangeLock_Sync";
		return "";
	}

	/** This phone's new name waits for the lock (tbDeviceList.UR_NM_Sync "1"). */
	public static boolean NameWaits(String DID_Str, Context context) {
		return number("SELECT COUNT(*) FROM tbDeviceList WHERE DID_Str=? AND UR_NM_Sync='1'", DID_Str, context) > 0;
	}

	/** Sets column to value on the lock's rows of table. */
	public static void SetDB_Mark(String table, String column, String value, String DID_Str, Context context) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		Infos.singleton(context).W_db_Open("Update", "DID_Str= ?", new String[] { DID_Str }, context, false, values, table);
	}

	/**
	 * When this phone's suspend or restore on the lock waits for the lock (SuspendSync "1"), the
	 * data to pass, its temp_Credential (empty when there is none); otherwise null.
	 */
	public static byte[] Check_ClientSuspend(String DID_Str) {
		Cursor c = Infos.singleton().W_db_Open("Run",
				"SELECT temp_Credential FROM tbClientList WHERE DID_Str=? AND FID_Str=? AND SuspendSync='1'",
				new String[] { DID_Str, Infos.singleton().getFid() }, null, true, null, "");
		byte[] hash = null;
		if (c.moveToFirst()) {
			hash = c.isNull(0) ? new byte[0] : c.getBlob(0);
		}
		c.close();
		return hash;
	}

	/**
	 * A password waits to be sent to the lock over BLE: a_Password_BLE_way.temp_Password, or else
	 * the oldest tbWifi_Request row of the lock with a password (in hex, as comm_request stores it)
	 * and Flag '0', which is then loaded into temp_Password.
	 */
	public static boolean Check_AddPassword(String DID_Str, Context context) {
		if (a_Password_BLE_way.temp_Password != null)
			return true;
		Cursor c = Infos.singleton(context).W_db_Open("Run",
				"SELECT ClientDID, Password, UserNM, AccessData FROM tbWifi_Request WHERE DID_Str=? AND Flag='0' AND Password<>'' ORDER BY SN LIMIT 1",
				new String[] { DID_Str }, context, true, null, "");
		if (c.moveToFirst()) {
			password_class pwd = new password_class();
			pwd.FID_Str = c.getString(0);
			pwd.PWD = String_Byte.HextoByteArray(c.getString(1));
			pwd.UserNM = c.isNull(2) ? "" : c.getString(2);
			pwd.Access_Data = c.isNull(3) ? new byte[0] : c.getBlob(3);
			pwd.AR_Type = "";
			a_Password_BLE_way.temp_Password = pwd;
		}
		c.close();
		return a_Password_BLE_way.temp_Password != null;
	}

	/** Lock parameters wait to be sent (ParamSync "1"). */
	public static boolean Check_Param(String DID_Str, Context context) {
		return number("SELECT COUNT(*) FROM tbModalParam WHERE DID_Str=? AND ParamSync='1'", DID_Str, context) > 0;
	}

	/** A known card waits to be passed to the lock. */
	public static boolean Check_KnownCard(String DID_Str) {
		return number("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND ClientStatus='KnownCard'", DID_Str, null) > 0;
	}

	/** The lock's log number (tbDeviceList.LogSN) is past the newest log stored for it. */
	public static boolean Check_ContinueSync(String DID_Str, Context context) {
		long lockLogSN = number("SELECT MAX(LogSN) FROM tbDeviceList WHERE DID_Str=?", DID_Str, context);
		long storedLogSN = number("SELECT MAX(LogSN) FROM tbLog WHERE DID_Str=?", DID_Str, context);
		return lockLogSN > storedLogSN;
	}

	/** The GatewayID of a gateway listed with the lock, or "". */
	public static String Check_Gateway(String DID_Str) {
		Cursor c = Infos.singleton().W_db_Open("Run", "SELECT GatewayID FROM tbGatewayList WHERE DID_Str=? AND GatewayID<>''",
				new String[] { DID_Str }, null, true, null, "");
		String gateway = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return gateway;
	}

	private static long number(String sql, String DID_Str, Context context) {
		Cursor c = Infos.singleton(context).W_db_Open("Run", sql, new String[] { DID_Str }, context, true, null, "");
		long n = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return n;
	}
}
