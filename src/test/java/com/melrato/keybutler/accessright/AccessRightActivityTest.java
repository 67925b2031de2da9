/*
 * Drives the access-right editor end to end under Robolectric. Each test seeds the app database
 * with a lock, and sometimes a cloud-managed master client. It opens the editor either from the
 * add-client lock list or directly with AR_Update arguments, then clicks the mode controls and the
 * save button. It checks what was written to tbAccessRight, tbPRC_TID, the message page or the
 * test backend. After clicks the main looper is drained through idle(), and setUp and tearDown
 * reset the time zone, the static temp_AccessData fields and the server so tests do not see each
 * other's state.
 */
package com.melrato.keybutler.accessright;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.api.TestBackend;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import general.ssl.nfc.AESencrypt;
import general.ssl.nfc.Call_SSL;
import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.AccessRight_4byte;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendServer;

/**
 * The access-right editor, opened from the main activity as the app opens it: through the lock
 * list of the add-client flow, or for a client already on a lock (AR_Update).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessRightActivityTest {
	static final String DID = "01010000000000000000000000000001"; // a lock model with no restore-on-update
	static final String CODE_DID = "02010000000000000000000000000002"; // a "kic" code lock
	static final String FID = "0a0b0c0d0e0f00000000000000000001";
	/**
	 * Radio button ids in the order the first test walks them; that loop expects the previous
	 * entry to be preselected, so the order matters, and month, the last one, is what its final
	 * check reopens with.
	 */
	static final int[] MODES = { R.id.mode_all_time, R.id.mode_one_time, R.id.mode_duration, R.id.mode_week,
			R.id.mode_month };

	private BackendServer server;
	private TimeZone zone;
	private QuaretorMain_1 fa;

	@Before
	public void setUp() throws Exception {
		// A server is started for each test and stopped in tearDown; TestBackend.start also points
		// the app's backend domain at this server.
		server = TestBackend.start();
		zone = TimeZone.getDefault();
		// The saved zone is put back in tearDown; with UTC the local day is the UTC day, so a
		// stored day number can be compared with today's millis divided by 86400000.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// These statics outlive a test; clearing them means any value seen later was written by a
		// save in the current test.
		AccessRight.temp_AccessData = null;
		AccessRight_4byte.temp_AccessData = null;
		fa = Robolectric.setupActivity(QuaretorMain_1.class);
		// Runs the work the activity queued while starting before any test touches its views.
		idle();
	}

	@After
	public void tearDown() throws Exception {
		TimeZone.setDefault(zone);
		server.stop();
	}

	/**
	 * Runs the tasks queued on the main looper, so fragment transactions and dialogs started by a
	 * click take effect before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An administered lock whose DID_FID key is kept wrapped as the pairing keeps it, with the six TIDs its sync read. */
	static void putLock(String DID) throws Exception {
		byte[] random = new byte[16];
		Arrays.fill(random, (byte) 7);
		// The wrap key is the first 16 bytes of GetSID over the SIM number and this fixed random;
		// the same random is stored in the row next to the wrapped key.
		byte[] wrap = Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, random), 16);
		ContentValues cv = new ContentValues();
		cv.put("DID_Str", DID);
		// The name ends with the DID's first four characters, the suffix openFromLockList uses to
		// find the lock's row.
		cv.put("DeviceNM", "Door " + DID.substring(0, 4));
		cv.put("SN_Str", "0000");
		cv.put("HideLock", "1");
		cv.put("RollingNO", 5);
		cv.put("CommSeq_SN", 3);
		cv.put("DID_Key_RandomSimNO", random);
		cv.put("SDID_FID_Key", AESencrypt.AES_encrypt(new byte[16], wrap));
		API_DBHelper.getInstance(MyApp.mContext).getWritableDatabase().insert("tbDeviceList", null, cv);
		// Six TID records with serial numbers 1 to 6 as the two bytes {0, sn}.
		for (int sn = 1; sn <= 6; sn++)
			Infos.singleton().appendPRC_TID(nfc.api.general_fun.String_Byte.HextoByteArray(DID), new byte[16], new byte[16], new byte[] { 0, (byte) sn }, "", null, 5, "", "0");
	}

	/** A master client of the lock, on a cloud-managed account of the stand-in backend. */
	private void putCloudClient() throws Exception {
		String email = "admin@example.com";
		ContentValues param = new ContentValues();
		// The token comes from a real sign-up on the test server, so the editor's backend calls
		// with it are accepted.
		param.put("Token", TestBackend.signUp(server, email, "0a").token);
		param.put("CloudCentric", "1");
		Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, param, "tbParam");
		ContentValues client = new ContentValues();
		// The same DID and FID that openForClient passes and storedRight queries.
		client.put("DID_Str", DID);
		client.put("FID_Str", FID);
		client.put("SN_Str", "01");
		client.put("IsCard", "M");
		API_DBHelper.getInstance(MyApp.mContext).getWritableDatabase().insert("tbClientList", null, client);
	}

	private View page() {
		idle();
		Fragment f = fa.getSupportFragmentManager().findFragmentByTag(AccessRightActivity.TAG);
		// Null means the editor's fragment is gone or not resumed, which the tests read as closed
		// after a save or covered by a sub-page such as the pattern page.
		return f == null || !f.isResumed() ? null : f.getView();
	}

	/** The add-client flow: the lock list, then the lock. */
	private View openFromLockList(String did) {
		Bundle args = new Bundle();
		args.putInt(MyApp.OnlyList_INPUT_MODE, MyApp.OnlyList_MODE_OTA_Lock);
		Fragment_Initial.Initial_FragParam(fa, new QuaretorActivity(), args, true, "QuaretorActivityFragment");
		idle();
		ListView list = (ListView) fa.getSupportFragmentManager().findFragmentByTag("QuaretorActivityFragment")
				.getView().findViewById(R.id.lv_choose);
		// Clicks every row whose text ends with the DID's first four characters; if none matches,
		// nothing is clicked and page() returns null.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).toString().endsWith(did.substring(0, 4)))
				list.performItemClick(list.getChildAt(i), i, i);
		return page();
	}

	private View openForClient(AccessData data) {
		Bundle args = new Bundle();
		// access_mode 1 with AR_Update opens the editor for a client already on the lock; a null
		// ACCESS_DATA opens it with its defaults.
		args.putInt("access_mode", 1);
		args.putString("DID", DID);
		args.putString("FID_Str", FID);
		args.putString("Command_OTA_IPA ", "AR_Update");
		args.putSerializable("ACCESS_DATA", data);
		Fragment_Initial.Initial_FragParam(fa, new AccessRightActivity(), args, true, AccessRightActivity.TAG);
		return page();
	}

	private static byte[] storedRight() {
		Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",
				new String[] { DID, FID }, MyApp.mContext, true, null, "");
		// Tests expect null here when no row was written for the DID and FID.
		byte[] ar = AccessRight.TransferDB_Access(c);
		c.close();
		return ar;
	}

	private static byte[] tidCredential(String did) {
		// The last TID row that has a credential is the one the save wrote, and its Admin_Client
		// must be C.
		Cursor c = Infos.singleton().W_db_Open("Run", "SELECT Admin_Client, Credential FROM tbPRC_TID where DID_Str=? and Credential is not null",
				new String[] { did }, MyApp.mContext, true, null, "");
		assertTrue(c.moveToLast());
		assertEquals("C", c.getString(0));
		byte[] credential = c.getBlob(1);
		c.close();
		return credential;
	}

	@Test
	public void addClientSavesEachModeShowsItOnTheMessagePageAndReopeningShowsIt() throws Exception {
		putLock(DID);
		for (int m = 0; m < MODES.length; m++) {
			View v = openFromLockList(DID);
			// From the second pass on, the radio of the previous pass must already be checked:
			// reopening shows the right saved last for the lock.
			if (m > 0)
				assertTrue(((RadioButton) v.findViewById(MODES[m - 1])).isChecked());
			v.findViewById(MODES[m]).performClick();
			page().findViewById(R.id.rightMenuBtn).performClick();
			assertNull(page());
			// The saved right is 22 bytes and equals credential bytes 4 to 25, since the end index
			// 26 of copyOfRange is exclusive.
			assertEquals(22, AccessRight.temp_AccessData.length);
			// the lock's TID goes to the client with the masked portion
			assertArrayEquals(AccessRight.temp_AccessData, Arrays.copyOfRange(tidCredential(DID), 4, 26));
			// the message page shows the right chosen
			assertEquals(new SummaryMaker(fa, AccessRight.ToAccessData(AccessRight.temp_AccessData)).make(),
					((TextView) fa.findViewById(R.id.tv_msg_access)).getText().toString());
			// Leaves the message page so the next pass starts again from the main page.
			fa.getSupportFragmentManager().popBackStack();
		}
		assertTrue(((RadioButton) openFromLockList(DID).findViewById(R.id.mode_month)).isChecked());
	}

	@Test
	public void weekRightWithChosenDaysAndHoursIsStoredAsEncodedAndReopens() throws Exception {
		putLock(DID);
		putCloudClient();
		View v = openForClient(null);
		v.findViewById(R.id.mode_week).performClick();
		// the default is days 1..5 (Sunday to Thursday) from 08:00 to 20:00: drop Sunday, add Saturday
		v.findViewWithTag(1).performClick();
		// The tags are Calendar day numbers: 1 is Sunday and 7 is Saturday.
		v.findViewWithTag(7).performClick();
		v.findViewById(R.id.rightMenuBtn).performClick();

		byte[] ar = storedRight();
		Calendar today = Calendar.getInstance();
		// Bytes 0 and 1 hold the start day as a big-endian count of days since the epoch, which
		// with UTC set equals today's millis divided by 86400000.
		assertEquals(today.getTimeInMillis() / 86400000L, ((ar[0] & 0xFF) << 8) | (ar[1] & 0xFF));
		// 0x01E0 is 480 minutes, the 08:00 start; 0x02D0 is 720 minutes, the 12 hours to 20:00.
		assertArrayEquals(new byte[] { 0x01, (byte) 0xE0, 0x02, (byte) 0xD0 }, Arrays.copyOfRange(ar, 2, 6));
		// Byte 10 is 1011 1100 with bit n for Calendar day n: bits 2, 3, 4, 5 and 7 set, so bit 1
		// (Sunday) cleared and bit 7 (Saturday) added.
		assertEquals((byte) 0xBC, ar[10]); // Monday..Thursday, Saturday
		assertEquals(Mode.BY_WEEK.ordinal(), ar[15]);

		// Reopening with the decoded bytes must restore the mode, the changed days and the end
		// time.
		v = openForClient(AccessRight.ToAccessData(ar));
		assertTrue(((RadioButton) v.findViewById(R.id.mode_week)).isChecked());
		assertFalse(((CheckBox) v.findViewWithTag(1)).isChecked());
		assertTrue(((CheckBox) v.findViewWithTag(7)).isChecked());
		assertEquals("20:00", ((TextView) v.findViewById(R.id.end_time_text)).getText().toString());
	}

	@Test
	public void endBeforeStartWarnsAndSavesNothing() throws Exception {
		putLock(DID);
		putCloudClient();
		Map<String, Object> m = new HashMap<String, Object>();
		Calendar begin = Calendar.getInstance();
		Calendar until = (Calendar) begin.clone();
		// UNTIL three days before the begin date makes the end precede the start.
		until.add(Calendar.DATE, -3);
		boolean[] days = new boolean[8];
		// Index 2 is Calendar.MONDAY; the array has 8 entries so day numbers 1 to 7 index it
		// directly.
		days[2] = true;
		m.put("MODE", Mode.BY_WEEK);
		m.put("BEGIN_DATE", begin);
		m.put("BEGIN_TIME", begin);
		m.put("END_TIME", begin);
		m.put("SELECTED_DAYS", days);
		m.put("UNTIL", until);
		View v = openForClient(new NDK_Convert2AccessData().getAccessData(m));

		// Saving must show the warning, write no row and leave the editor open.
		v.findViewById(R.id.rightMenuBtn).performClick();
		idle();
		assertEquals(fa.getString(R.string.access_end_before_start),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(storedRight());
		assertNotNull(page());
	}

	@Test
	public void cloudManagedLockSendsTheSavedRightToTheBackend() throws Exception {
		putLock(DID);
		putCloudClient();
		View v = openForClient(null);
		v.findViewById(R.id.mode_duration).performClick();
		v.findViewById(R.id.rightMenuBtn).performClick();

		JsonObject client = null;
		// Polls up to 100 times with 50 ms between tries, about 5 s, until the backend holds the
		// client.
		for (int i = 0; i < 100 && client == null; i++, Thread.sleep(50))
			client = server.backend().client(DID, FID);
		JsonObject ar = client.getAsJsonObject("access_right");
		Calendar today = Calendar.getInstance();
		assertEquals(2, ar.get("mode").getAsInt());
		// The start is year_month_day_hour_minute with a 1-based month, e.g. 2030_1_7_8_0 for
		// 08:00 on 7 January 2030.
		assertEquals(today.get(Calendar.YEAR) + "_" + (today.get(Calendar.MONTH) + 1) + "_"
				+ today.get(Calendar.DAY_OF_MONTH) + "_8_0", ar.get("start").getAsString());
		// The right kept in temp_AccessData is the one stored locally.
		assertArrayEquals(storedRight(), AccessRight.temp_AccessData);
	}

	@Test
	public void restoreOnUpdateLockWhoseCloudLacksTheClientSaysSoAndClosesTheWait() throws Exception {
		putLock(DID);
		putCloudClient(); // on this phone only: the cloud's suspend answers NOT FOUND
		// Sets the first entry of ar_update_with_restore to 1, the case this test covers.
		MyApp.getParam.ar_update_with_restore.set(0, "1");
		openForClient(null).findViewById(R.id.rightMenuBtn).performClick();
		// Waits up to 100 rounds of 50 ms, draining the looper each round, for the error dialog.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++, Thread.sleep(50))
			idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("NOT FOUND_"));
		// No a_CustomDialog may still be showing once the error arrives, so the wait box is
		// closed.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof a_CustomDialog && d.isShowing());
		// The refused cloud step leaves no right stored.
		assertNull(storedRight());
	}

	@Test
	public void codeLockPatternAndTypePagesSaveTheirChoiceAndSaveGoesBack() throws Exception {
		putLock(CODE_DID);
		View v = openFromLockList(CODE_DID);
		// A code lock opens the editor with its own title and a pattern row starting at All Time.
		assertEquals(fa.getString(R.string.UI_OTA_access_2), ((TextView) v.findViewById(R.id.titleText)).getText().toString());
		assertEquals("All Time", ((TextView) v.findViewById(R.id.tv_AR_pattern)).getText().toString());

		v.findViewById(R.id.rl_AccessPattern).performClick();
		idle();
		// While the pattern page covers the editor page() returns null, so its view is fetched by
		// its own tag.
		View pattern = fa.getSupportFragmentManager().findFragmentByTag("Code_FreeModeFragmentFragment").getView();
		pattern.findViewWithTag("on").performClick();
		pattern.findViewWithTag("day2").performClick();
		// Saving the pattern returns to the editor, whose pattern row then counts the activated
		// entries, one here.
		pattern.findViewById(R.id.rightMenuBtn).performClick();
		v = page();
		assertEquals("1 " + fa.getString(R.string.Access_ActivateQty),
				((TextView) v.findViewById(R.id.tv_AR_pattern)).getText().toString());

		v.findViewById(R.id.rl_AR_Type).performClick();
		idle();
		fa.getSupportFragmentManager().findFragmentByTag("AR_Standard_OneceFragment").getView()
				.findViewById(R.id.ar_type_technician).performClick();
		v = page();
		assertEquals(fa.getString(R.string.AR_Technician), ((TextView) v.findViewById(R.id.tv_AR_Type)).getText().toString());

		v.findViewById(R.id.rightMenuBtn).performClick();
		assertNull(page());
		// the message page shows the right as chosen
		assertEquals(fa.getString(R.string.AR_Technician) + ", Mon 08:00-20:00",
				((TextView) fa.findViewById(R.id.tv_msg_access)).getText().toString());
		// In the entry, 1 << 2 is bit 2, Calendar.MONDAY; the whole credential for this lock is 24
		// bytes.
		byte[] saved = tidCredential(CODE_DID);
		assertEquals(24, saved.length);
		// technician header, then the first entry: Monday, 08 to 20 h
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x80, 0x04, 0x04, 1 << 2, 8, 20, 0 },
				Arrays.copyOf(saved, 8));
	}
}
