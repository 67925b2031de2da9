/*
 * Checks AccessRight's conversions between AccessData fields and their byte forms, its save and
 * read-back through the database, and the CRC-guarded portion wrapper. It also checks
 * AccessRight_4byte's 40-byte code-lock entries, which go through their own portion and rows.
 * Before each test the database helper is reset, and rows are always looked up by the DID and FID
 * constants.
 */
package nfc.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.storage.Infos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AccessRightTest {

	private static final String DID = "00112233445566778899aabbccddeeff";
	private static final String FID = "ffeeddccbbaa99887766554433221100";

	@Before
	public void freshDatabase() throws Exception {
		// Nulling the static mInstance by reflection makes API_DBHelper build its instance again,
		// so rows written by one test are not read by the next. Infos is then set up on the
		// Robolectric application.
		Field helper = API_DBHelper.class.getDeclaredField("mInstance");
		helper.setAccessible(true);
		helper.set(null, null);
		Infos.singleton(RuntimeEnvironment.getApplication());
	}

	/**
	 * A fixed right used as the baseline in several tests; its values are only compared, never
	 * interpreted here.
	 */
	private static AccessData weekly() {
		AccessData d = new AccessData();
		d.StartDate = 19786;
		d.StartTime = 480;
		d.Duration = 720;
		d.EndDate = 19811;
		d.EndTime = 1200;
		d.WeekMark = 0x54;
		d.MonthMark = new byte[] { 0, 0, 0, 0 };
		d.PatternNO = 3;
		return d;
	}

	/**
	 * The seven int fields are compared as one array so a failure shows all of them side by side;
	 * the month mask bytes are compared separately.
	 */
	private static void assertSameFields(AccessData expected, AccessData actual) {
		assertArrayEquals(new int[] { expected.StartDate, expected.StartTime, expected.Duration, expected.EndDate,
				expected.EndTime, expected.WeekMark, expected.PatternNO },
				new int[] { actual.StartDate, actual.StartTime, actual.Duration, actual.EndDate, actual.EndTime,
						actual.WeekMark, actual.PatternNO });
		assertArrayEquals(expected.MonthMark, actual.MonthMark);
	}

	/**
	 * The DID and FID are bound as parameters to select every matching row of the named table; the
	 * caller must close the cursor.
	 */
	private static Cursor rows(String table) {
		return Infos.singleton().W_db_Open("Run", "SELECT * FROM " + table + " where DID_Str=? and FID_Str=?",
				new String[] { DID, FID }, null, true, null, "");
	}

	@Test
	public void sixteenByteFormReadsBackToTheSameFields() {
		AccessData d = weekly();
		// Month-mask bytes with the high bit set, which are negative as Java bytes, and a larger
		// end date make the round trip cover more than the weekly() defaults.
		d.MonthMark = new byte[] { (byte) 0xFE, 0, 0, (byte) 0x80 };
		d.EndDate = 47481;

		byte[] ar16 = AccessRight.AccessDataToByte(d);

		assertEquals(16, ar16.length);
		assertSameFields(d, AccessRight.ToAccessData(ar16));
	}

	@Test
	public void savedRightIsReadBackForItsLockAndClient() {
		// Two saves for the same DID and FID leave one row, and that row holds the second right,
		// so a save replaces the earlier one instead of adding another.
		AccessRight.SaveAccessRight(AccessRight.ToAccessData(AccessRight.once_access), DID, FID, "");
		AccessRight.SaveAccessRight(weekly(), DID, FID, "");

		Cursor cursor = rows("tbAccessRight");
		assertEquals(1, cursor.getCount());
		assertSameFields(weekly(), AccessRight.ToAccessData(AccessRight.TransferDB_Access(cursor)));
		cursor.close();
	}

	@Test
	public void portionCarriesACrcThatCatchesAChangedByte() {
		AccessRight ar = new AccessRight(RuntimeEnvironment.getApplication());
		byte[] ar16 = AccessRight.AccessDataToByte(weekly());
		// AR_Portion wraps the 16 bytes with a CRC. AR_PortionToAR with true returns the original
		// 16 bytes when the check passes.
		byte[] portion = ar.AR_Portion(ar16);

		assertArrayEquals(ar16, ar.AR_PortionToAR(portion, true));
		// The mask of once_access must begin with 0x82.
		assertEquals((byte) 0x82, ar.AR_Portion_mask(AccessRight.once_access)[0]);
		// Flipping the lowest bit of one byte inside the portion must make the check fail and
		// return null.
		portion[5] ^= 0x01;
		assertNull(ar.AR_PortionToAR(portion, true));
	}

	@Test
	public void codeLockEntriesGoThroughThePortionAndTheirRows() {
		AccessRight_4byte ar = new AccessRight_4byte();
		// Only two of the forty entry bytes are non-zero, so the comparison would catch a shifted
		// or dropped byte.
		byte[] entries = new byte[40];
		entries[0] = 0x12;
		entries[7] = 0x34;

		byte[] portion = ar.AR_Portion(DID, "", entries);
		// Forty entry bytes become a 48-byte portion. The portion is decoded for the DID and
		// stored by Byte40ToDB, and the stored rows must rebuild the same 40 bytes.
		assertEquals(48, portion.length);
		ar.Byte40ToDB(ar.AR_PortionToAR_Byte(portion, DID), DID, FID, new byte[] { 1 });

		Cursor cursor = rows("tbAccessRight_4byte");
		assertArrayEquals(entries, ar.TransferDB_ToByte(cursor, DID));
		cursor.close();
	}
}
