package quaretor.server.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nfc.api.API_DBHelper;
import nfc.api.general_fun.LogException;

/**
 * The rows a restore collects before it stores them (get_DownCollectList), one list per table.
 * A new Convert_collect starts a new, empty collection, so each restore stores only its own rows.
 */
public class Convert_collect {
	public static CollectList get_DownCollectList = new CollectList();
	/** The upload side's collection; a restore drops it. */
	public static CollectList get_CollectList;

	public Convert_collect() {
		get_DownCollectList = new CollectList();
	}

	/**
	 * Each field is named like its table; Download_Convert.SaveDB matches them by name, in this
	 * order. tbClientList comes before tbDeviceList: storing the locks adds the owner rows to
	 * tbClientList, which storing the clients would otherwise wipe again.
	 */
	public static class CollectList {
		public ArrayList<tbClientList> tbClientList = new ArrayList<>();
		public ArrayList<tbDeviceList> tbDeviceList = new ArrayList<>();
		public ArrayList<tbDeleteList> tbDeleteList = new ArrayList<>();
		public ArrayList<tbModalParam> tbModalParam = new ArrayList<>();
		public ArrayList<tbPRC_TID> tbPRC_TID = new ArrayList<>();
		public ArrayList<tbNewSeqNO> tbNewSeqNO = new ArrayList<>();
		public ArrayList<tbGatewayList> tbGatewayList = new ArrayList<>();
		public ArrayList<tbWifi_Request> tbWifi_Request = new ArrayList<>();
		public ArrayList<tbLog> tbLog = new ArrayList<>();
		public ArrayList<tbAccessRight> tbAccessRight = new ArrayList<>();
		public ArrayList<tbAccessRight_4byte> tbAccessRight_4byte = new ArrayList<>();
	}

	/**
	 * Inserts list.<table>.get(index) as one row of table. Each public field that the table has as
	 * a column gives that column its value; null fields are left out (NULL).
	 */
	public void StoreToDB(String table, int index, CollectList list) {
		try {
			Object row = ((List<?>) CollectList.class.getField(table).get(list)).get(index);
			SQLiteDatabase db = API_DBHelper.getInstance(null).getWritableDatabase();
			Set<String> columns = new HashSet<>();
			Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			while (c.moveToNext()) {
				columns.add(c.getString(1));
			}
			c.close();

			ContentValues values = new ContentValues();
			for (Field field : row.getClass().getFields()) {
				if (Modifier.isStatic(field.getModifiers()) || !columns.contains(field.getName())) {
					continue;
				}
				Object value = field.get(row);
				String name = field.getName();
				if (value == null) {
					continue;
				} else if (value instanceof byte[]) {
					values.put(name, (byte[]) value);
				} else if (value instanceof Integer) {
					values.put(name, (Integer) value);
				} else if (value instanceof Long) {
					values.put(name, (Long) value);
				} else if (value instanceof Double) {
					values.put(name, (Double) value);
				} else {
					values.put(name, value.toString());
				}
			}
			db.insertOrThrow(table, null, values);
		} catch (Exception e) {
			new LogException(e, "StoreToDB " + table);
		}
	}
}
