package nfc.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

/**
 * Upkeep of the main database's log tables and of the tables a cloud restore refills.
 */
public class TransferDB {
	/**
	 * The columns of tbLog and of each lock's tbLog_<DID>: 1 EventTime, 2 UserNM, 3 Event,
	 * 6 FID_Str and 7 LogSN are read by position. Columns 1 to 13 take Infos.appendLog's
	 * arguments, with DID_Str, the hex of DID, after DID.
	 */
	public static String CreateLog_sql = " (SN INTEGER PRIMARY KEY AUTOINCREMENT, EventTime INTEGER, UserNM TEXT, "
			+ "Event INTEGER, DID BLOB, DID_Str TEXT, FID_Str TEXT, LogSN INTEGER, NickNM TEXT, additional_data TEXT, "
			+ "Adjust_Flag TEXT, initiator TEXT, LogType INTEGER, SN_Str TEXT)";

	/** The tables a restore empties and refills; the account tables stay. */
	private static final String[] DATA_TABLES = { "tbDeviceList", "tbClientList", "tbDeleteList", "tbAccessRight",
			"tbAccessRight_4byte", "tbPRC_TID", "tbtemp_DeviceList", "tbNewSeqNO", "tbLog", "tbModalParam",
			"tbGatewayList", "tbWifi_Request", "tbWifi_Response" };

	/** The tables that record local changes for the cloud backup. */
	private static final String[] TRIGGER_TABLES = { "tbLog_Trigger", "tbTempBackup", "tbTempPRC_TID" };

	private Context mContext;

	public TransferDB(Context context) {
		mContext = context;
	}

	public void DeleteAllTables() {
		for (String table : DATA_TABLES) {
			run("Delete FROM " + table);
		}
	}

	/** Both callers pass (false, 0): every row of the change-tracking tables goes. */
	public void DeleteTriggerTables(boolean flag, int n) {
		for (String table : TRIGGER_TABLES) {
			run("Delete FROM " + table);
		}
	}

	/** Drops every per-lock log table tbLog_<DID>; tbLog itself and tbLog_Trigger stay. */
	public void DropLogTables() {
		for (String table : firstColumn("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ? ESCAPE '\\' AND name <> ?",
				new String[] { "tbLog\\_%", "tbLog_Trigger" })) {
			run("DROP TABLE IF EXISTS " + table);
		}
	}

	/** Copies the rows of tbLog into one tbLog_<DID> per lock, creating the tables as needed. */
	public void SplitLog() {
		for (String did : firstColumn("SELECT DISTINCT DID_Str FROM tbLog WHERE DID_Str IS NOT NULL AND DID_Str <> ''", null)) {
			try {
				SQLiteDatabase db = API_DBHelper.getInstance(mContext).getWritableDatabase();
				db.execSQL("Create table IF not EXISTS tbLog_" + did + CreateLog_sql);
				db.execSQL("INSERT INTO tbLog_" + did + " SELECT * FROM tbLog WHERE DID_Str=?", new Object[] { did });
			} catch (Exception e) {
				new LogException(e, "SplitLog");
			}
		}
	}

	/**
	 * Appends one readable line (lock, join time, name and the event text) to the text log Info/TransferLog.txt
	 * on external storage. The nick name is used when there is one.
	 */
	public void TransferLog_DB(String logdata, String DeviceNM, String JoinTime, String UserName, String NickNM,
			long EventTime, boolean isContinue) {
		String name = (NickNM != null && !NickNM.trim().equals("")) ? NickNM.trim() : (UserName == null ? "" : UserName.trim());
		String line = (DeviceNM == null ? "" : DeviceNM.trim()) + "," + JoinTime + "," + name + "," + logdata + "\n";
		file_stream.writeText_log("Info", "TransferLog.txt", line, isContinue);
	}

	private void run(String sql) {
		try {
			API_DBHelper.getInstance(mContext).getWritableDatabase().execSQL(sql);
		} catch (Exception e) {
			new LogException(e, "TransferDB");
		}
	}

	private ArrayList<String> firstColumn(String sql, String[] args) {
		ArrayList<String> names = new ArrayList<String>();
		Cursor c = null;
		try {
			c = API_DBHelper.getInstance(mContext).getReadableDatabase().rawQuery(sql, args);
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		} catch (Exception e) {
			new LogException(e, "TransferDB");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return names;
	}
}
