package nfc.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.accessright.converter.Base;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.storage.Infos;

import java.util.Arrays;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * The 16-byte access right of a client of an ordinary lock, and its tbAccessRight rows.
 *
 * The 16 bytes, numbers big-endian:
 * [0..1] StartDate, [2..3] StartTime, [4..5] Duration, [6..7] EndDate, [8..9] EndTime,
 * [10] WeekMark, [11..14] MonthMark, [15] PatternNO.
 *
 * The portion that goes to the lock is the 16 bytes, 4 reserved zero bytes and the CRC-16 of
 * those 20 bytes (NDKactivity.CallCRC): 22 bytes. The masked portion puts the 4-byte header
 * [mask, type, tech mask, tech] in front: 80 80 00 00, or 82 82 00 00 for one-time access.
 */
public class AccessRight {

	/** A right waiting for the next screen: 16 bytes, or a portion (more than 16). */
	public static byte[] temp_AccessData;

	/** All time: every weekday and every day of the month, all day, up to the maximum date. */
	public static final byte[] Std_AccessData = AccessDataToByte(
			data(1440, 0xFE, new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }));

	/** One time, as OneTimeEncoder makes it: the marker bit in both masks. */
	public static final byte[] once_access = AccessDataToByte(data(0, 1 << 0, new byte[] { 1 << 0, 0, 0, 0 }));

	private static final int PORTION_LENGTH = 22;

	public AccessRight(Context context) {
	}

	public byte[] AR_Portion_mask(byte[] ar16) {
		byte type = Arrays.equals(ar16, once_access) ? (byte) 0x82 : (byte) 0x80;
		return NDKactivity.CombineCode(new byte[] { type, type, 0x00, 0x00 }, AR_Portion(ar16));
	}

	public byte[] AR_Portion(byte[] ar16) {
		byte[] portion = Arrays.copyOf(ar16, PORTION_LENGTH);
		Arrays.fill(portion, 16, PORTION_LENGTH, (byte) 0);
		System.arraycopy(NDKactivity.CallCRC(Arrays.copyOf(portion, 20)), 0, portion, 20, 2);
		return portion;
	}

	/** The 16 bytes of a portion; with checkCRC, null when the portion fails its CRC. */
	public byte[] AR_PortionToAR(byte[] portion, boolean checkCRC) {
		if (checkCRC && !Arrays.equals(NDKactivity.CallCRC(Arrays.copyOf(portion, 20)),
				Arrays.copyOfRange(portion, 20, PORTION_LENGTH)))
			return null;
		return Arrays.copyOf(portion, 16);
	}

	public static AccessData ToAccessData(byte[] ar16) {
		AccessData data = new AccessData();
		data.StartDate = u16(ar16, 0);
		data.StartTime = u16(ar16, 2);
		data.Duration = u16(ar16, 4);
		data.EndDate = u16(ar16, 6);
		data.EndTime = u16(ar16, 8);
		data.WeekMark = ar16[10] & 0xFF;
		data.MonthMark = Arrays.copyOfRange(ar16, 11, 15);
		data.PatternNO = ar16[15] & 0xFF;
		return data;
	}

	public static byte[] AccessDataToByte(AccessData data) {
		byte[] ar16 = new byte[16];
		put16(ar16, 0, data.StartDate);
		put16(ar16, 2, data.StartTime);
		put16(ar16, 4, data.Duration);
		put16(ar16, 6, data.EndDate);
		put16(ar16, 8, data.EndTime);
		ar16[10] = (byte) data.WeekMark;
		System.arraycopy(data.MonthMark, 0, ar16, 11, 4);
		ar16[15] = (byte) data.PatternNO;
		return ar16;
	}

	/** Replaces the client's row with data; the row keeps the client's SN_Str. */
	public static void SaveAccessRight(AccessData data, String DID, String FID, String DayString) {
		byte[] SN = String_Byte.HextoByteArray(Infos.singleton().getSN_Str_Client(DID, FID));
		Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str= ? and FID_Str= ?",
				new String[] { DID, FID }, null, false, null, "");
		ByteToDBAccess(AccessDataToByte(data), null, DID, FID, SN, DayString);
	}

	/** Adds one row: the 16 bytes dec, their fields, the enciphered form enc and the client. */
	public static void ByteToDBAccess(byte[] dec, byte[] enc, String DID, String FID, byte[] SN, String DayString) {
		AccessData data = ToAccessData(Arrays.copyOf(dec, 16));
		ContentValues row = new ContentValues();
		row.put("DID_Str", DID);
		row.put("WeekDay", new byte[] { (byte) data.WeekMark });
		row.put("FID_Str", FID);
		row.put("SN_Str", String_Byte.bytArrayToHex(SN));
		row.put("AccessData", dec);
		row.put("EncAccessData", enc);
		row.put("StartDate", data.StartDate);
		row.put("StartTime", data.StartTime);
		row.put("Duration", data.Duration);
		row.put("EndDate", data.EndDate);
		row.put("EndTime", data.EndTime);
		row.put("MonthMark", data.MonthMark);
		row.put("PatternNO", data.PatternNO);
		row.put("DayString", DayString);
		API_DBHelper.getInstance(null).getWritableDatabase().insert("tbAccessRight", null, row);
	}

	/** The 16 bytes of the first row of a tbAccessRight query; null when there is none. */
	public static byte[] TransferDB_Access(Cursor cursor) {
		if (!cursor.moveToFirst())
			return null;
		return cursor.getBlob(cursor.getColumnIndex("AccessData"));
	}

	/**
	 * Locks before protocol 7 keep no schedule of a client: a client without a row gets the
	 * all-time right.
	 */
	public static void InsertAccessDB(String DID, String FID, byte[] SN, Context context) {
		Cursor cursor = Infos.singleton(context).W_db_Open("Run",
				"SELECT SN FROM tbAccessRight where DID_Str= ? and FID_Str= ?", new String[] { DID, FID }, context, true,
				null, "");
		int rows = cursor.getCount();
		cursor.close();
		if (rows == 0)
			ByteToDBAccess(Std_AccessData, null, DID, FID, SN, "");
	}

	/** Replaces the client's row with a restored right and sets its Access_Sync flag. */
	public static void UpdateClientAccessText(byte[] dec, byte[] enc, String DID, String FID, byte[] SN,
			String DayString, String AccessSync) {
		Infos.singleton().W_db_Open("Delete", "Delete from tbAccessRight where DID_Str= ? and FID_Str= ?",
				new String[] { DID, FID }, null, false, null, "");
		ByteToDBAccess(dec, enc, DID, FID, SN, DayString);
		ContentValues values = new ContentValues();
		values.put("Access_Sync", AccessSync);
		Infos.singleton().W_db_Open("Update", "DID_Str= ? and FID_Str= ?", new String[] { DID, FID }, null, false,
				values, "tbAccessRight");
	}

	private static AccessData data(int duration, int weekMark, byte[] monthMark) {
		AccessData data = new AccessData();
		data.Duration = duration;
		data.EndDate = (int) (Base.getMaxCalendar().getTimeInMillis() / (24L * 60 * 60 * 1000));
		data.WeekMark = weekMark;
		data.MonthMark = monthMark;
		return data;
	}

	private static int u16(byte[] b, int at) {
		return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
	}

	private static void put16(byte[] b, int at, int value) {
		b[at] = (byte) (value >> 8);
		b[at + 1] = (byte) value;
	}
}
