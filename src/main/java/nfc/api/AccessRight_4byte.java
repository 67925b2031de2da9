package nfc.api;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * The access right of a client of a code lock: 4-byte pattern entries (10, or 3 on a "kic" lock),
 * one tbAccessRight_4byte row per entry. An entry of four zero bytes holds no pattern; it is kept
 * as suspended ("1").
 *
 * The portion that goes to the lock is the entries, the first 6 bytes of the lock's DID and the
 * CRC-16 (NDKactivity.CallCRC) of the entries and those 6 bytes: 8 bytes more than the entries.
 */
public class AccessRight_4byte {

	/** A code-lock right waiting for the next screen. */
	public static temp_AR_4byte temp_AccessData;

	/** Entries with their suspend flags ("1" = suspended) and the right's type ("0" standard, "1" one-time, "2" technician). */
	public static class temp_AR_4byte implements Serializable {
		private static final long serialVersionUID = 1L;
		public String AR_Type = "0";
		public List<byte[]> AR_4byte = new ArrayList<byte[]>();
		public List<String> SuspendFlag = new ArrayList<String>();

		public temp_AR_4byte() {
		}
	}

	public AccessRight_4byte() {
	}

	/** n empty entries: no active pattern, which reads as all time. */
	public temp_AR_4byte AssignedAR(int n) {
		temp_AR_4byte ar = new temp_AR_4byte();
		for (int i = 0; i < n; i++) {
			ar.AR_4byte.add(new byte[4]);
			ar.SuspendFlag.add("1");
		}
		return ar;
	}

	public byte[] AR_Portion(String DID, String unused, byte[] entries) {
		byte[] portion = NDKactivity.CombineCode(entries, Arrays.copyOf(String_Byte.HextoByteArray(DID), 6));
		return NDKactivity.CombineCode(portion, NDKactivity.CallCRC(portion));
	}

	public byte[] ARtoAR_Portion(byte[] entries, String DID) {
		return AR_Portion(DID, "", entries);
	}

	public byte[] AR_PortionToAR_Byte(byte[] portion, String DID) {
		return Arrays.copyOf(portion, portion.length - 8);
	}

	public void Byte40ToDB(byte[] entries, String DID, String FID, byte[] SN) {
		for (int i = 0; i < entries.length / 4; i++)
			AppendARfromDevice_OnebyOne_1(TransferByteToAR(Arrays.copyOfRange(entries, i * 4, i * 4 + 4)), DID, FID, SN, i);
	}

	/** As Byte40ToDB, for a restored right: 3 entries for a "kic" lock, 10 for "codelocks". */
	public void Byte40ToDB_DownLoad(byte[] entries, String DID, String FID, byte[] SN, String kind) {
		Byte40ToDB(Arrays.copyOf(entries, (kind.equals("kic") ? 3 : 10) * 4), DID, FID, SN);
	}

	/** The entries of a tbAccessRight_4byte query, in the order of its rows. */
	public byte[] TransferDB_ToByte(Cursor cursor, String DID) {
		byte[] entries = new byte[cursor.getCount() * 4];
		for (int i = 0; cursor.moveToPosition(i); i++)
			System.arraycopy(cursor.getBlob(cursor.getColumnIndex("AR_4byte")), 0, entries, i * 4, 4);
		return entries;
	}

	public temp_AR_4byte TransferByteToAR(byte[] entry) {
		temp_AR_4byte ar = new temp_AR_4byte();
		ar.AR_4byte.add(Arrays.copyOf(entry, 4));
		ar.SuspendFlag.add(Arrays.equals(entry, new byte[4]) ? "1" : "0");
		return ar;
	}

	/** Adds the row of entry index (the first entry of ar). */
	public void AppendARfromDevice_OnebyOne_1(temp_AR_4byte ar, String DID, String FID, byte[] SN, int index) {
		ContentValues row = new ContentValues();
		row.put("DID_Str", DID);
		row.put("FID_Str", FID);
		row.put("SN_Str", String_Byte.bytArrayToHex(SN));
		row.put("AR_Type", ar.AR_Type);
		row.put("EntryNO", index);
		row.put("AR_4byte", ar.AR_4byte.get(0));
		row.put("SuspendFlag", ar.SuspendFlag.get(0));
		API_DBHelper.getInstance(null).getWritableDatabase().insert("tbAccessRight_4byte", null, row);
	}
}
