/*
 * Drives the main activity through a lock's relock-delay, illumination and log pages, then checks
 * both the views and the database rows those pages leave. Each test writes what it needs straight
 * into the app's tables, opens the lock through openLock, then clicks views by id, idling the main
 * looper after each click so fragment changes and dialogs settle. Dialog pickers are turned
 * through pick, and stored values are read back through row, which returns a query's first row.
 * The log tests also create the per-lock tbLog_ table and put names in tbDeleteList.
 */
package com.melrato.ble.quaretor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.showMsg.number_picker_two;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.QuaretorMain_1Test;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import general.ssl.nfc.Call_SSL;
import nfc.api.API_DBHelper;
import nfc.api.TransferDB;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

/**
 * Issue 7: from the main activity, a lock's relock-delay, illumination and log pages.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPagesTest {
    /**
     * The lock used throughout; it also names the per-lock log table, tbLog_ followed by this DID.
     */
    private static final String DID = "01010000000000000000000000000001";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sql(String sql, String... args) {
        // Writes through the app's database singleton without asking for a result cursor.
        Infos.singleton(MyApp.mContext).W_db_Open("Create", sql, args, MyApp.mContext, false, null, "");
    }

    private static String[] row(String sql, String... args) {
        // Reads the first row as strings; the assertion fails the test when the query returns no
        // row, and the cursor is closed before returning.
        Cursor c = Infos.singleton().W_db_Open("Run", sql, args, MyApp.mContext, true, null, "");
        assertTrue(c.moveToFirst());
        String[] r = new String[c.getColumnCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = c.getString(i);
        c.close();
        return r;
    }

    /** The lock as pairing stores it (its key wrapped for this phone), behind gateway GW01. */
    private static void putGatewayLock() throws Exception {
        // The stored row pairs these random bytes with a key encrypted under the first 16 bytes of
        // what Call_SSL.GetSID returns for MyApp.simNum and the same random bytes.
        byte[] random = new byte[16];
        byte[] wrapped = NDKactivity.CallAesEncrypt(new byte[16], Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, random), 16));
        Infos.singleton(MyApp.mContext).appendDeviceList("Front door", "", "", "", String_Byte.HextoByteArray(DID), new byte[]{0, 0}, random, wrapped,
                "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", "", 0, "", "", "", "", "", "", "", "",
                0, "mime", "1", 0, "", null, "", "", "1", "", "", "", "", 0, "1", "tbDeviceList");
        // Puts the lock behind gateway GW01; the relock test then looks for this lock's request in
        // tbWifi_Request.
        ContentValues cv = new ContentValues();
        cv.put("GatewayID", "GW01");
        cv.put("DID_Str", DID);
        cv.put("APP_MAC_Key", new byte[16]);
        API_DBHelper.getInstance(MyApp.mContext).getWritableDatabase().insert("tbGatewayList", null, cv);
    }

    /** The start command's activity with the lock stored, its row tapped: the lock's page list. */
    private static QuaretorMain_1 openLock() {
        // Stores the default lock only when tbDeviceList is empty, so a lock a test stored itself,
        // such as putGatewayLock's, is the one item 0 opens.
        if (row("select count(*) from tbDeviceList")[0].equals("0"))
            QuaretorMain_1Test.putLock(DID, "Front door");
        QuaretorMain_1 fa = Robolectric.setupActivity(QuaretorMain_1.class);
        // Tapping item 0 opens the lock's page list; idling lets the fragment transaction finish
        // before views are looked up.
        shadowOf((ListView) fa.findViewById(R.id.lv_lock)).performItemClick(0);
        idle();
        return fa;
    }

    private static void click(QuaretorMain_1 fa, int id) {
        fa.findViewById(id).performClick();
        idle();
    }

    private static String text(QuaretorMain_1 fa, int id) {
        return ((TextView) fa.findViewById(id)).getText().toString();
    }

    /** Turns a picker of the latest dialog as a finger would: its listener hears the new value. */
    public static void pick(int pickerId, int value) {
        // Acts on the most recently shown dialog, so the picker must belong to the dialog that the
        // previous click opened.
        Dialog dlg = ShadowDialog.getLatestDialog();
        NumberPicker p = (NumberPicker) dlg.findViewById(pickerId);
        int old = p.getValue();
        p.setValue(value);
        // NumberPicker.setValue does not notify the value-change listener, so the listener is read
        // from its private field and called with the old and new values, as a swipe would.
        NumberPicker.OnValueChangeListener l = ReflectionHelpers.getField(p, "mOnValueChangeListener");
        l.onValueChange(p, old, value);
        idle();
    }

    @Test
    public void relockDelayShowsTheStoredValueAndSavesThePickedOneForSync() throws Exception {
        putGatewayLock();
        ContentValues cv = new ContentValues();
        cv.put("DID_Str", DID);
        // Parameter 0a is stored with the raw byte 10 and its hex text "0a", which the pages show
        // as 10.
        cv.put("ParamID", new byte[]{0x0a});
        cv.put("ParamID_Str", "0a");
        cv.put("Value", new byte[]{10});
        cv.put("Value_Str", "0a");
        cv.put("ParamSync", "0");
        API_DBHelper.getInstance(MyApp.mContext).getWritableDatabase().insert("tbModalParam", null, cv);
        QuaretorMain_1 fa = openLock();
        assertEquals("10", text(fa, R.id.tv_param_relock));
        click(fa, R.id.ll_param_relock);
        assertEquals("10", text(fa, R.id.tv_lock_delay));

        click(fa, R.id.ll_relock_delay);
        pick(R.id.picker_num, 25);
        assertEquals("25", text(fa, R.id.tv_lock_delay));
        click(fa, R.id.rightMenuBtn);

        // marked for sync ("1"), then taken ("2") into the SyncParam (0D) request queued for the gateway
        assertArrayEquals(new String[]{"19", "2"}, row("select Value_Str, ParamSync from tbModalParam where DID_Str=? and ParamID_Str='0a'", DID));
        assertEquals("0d", row("select CommCode from tbWifi_Request where DID_Str=?", DID)[0].toLowerCase());
        assertEquals("1", row("select count(*) from tbTempBackup where DID_Str=?", DID)[0]);
        // back on the lock's page list, which shows the new value
        assertEquals("25", text(fa, R.id.tv_param_relock));
    }

    @Test
    public void aNeverSetRelockDelayShowsOnTheLockPageAsOnItsPage() {
        QuaretorMain_1 fa = openLock();
        // With no tbModalParam row for the relock delay, the page list and the relock page must
        // agree on whatever default they show.
        String shown = text(fa, R.id.tv_param_relock);
        click(fa, R.id.ll_param_relock);
        assertEquals(text(fa, R.id.tv_lock_delay), shown);
    }

    @Test
    public void illuminationSavesModeAndHoursAsParameter28AndReadsThemBack() {
        // Value_Str 020616 is read as three hex bytes: 02 the mode, 06 the start hour and 16, hex
        // for 22, the end hour, as the asserts below confirm.
        sql("insert into tbModalParam (DID_Str, ParamID_Str, Value_Str, ParamSync) values (?, '28', '020616', '0')", DID);
        QuaretorMain_1 fa = openLock();
        click(fa, R.id.ll_param_illuminate);
        assertEquals("6", text(fa, R.id.tv_start_hr));
        assertEquals("22", text(fa, R.id.tv_end_hr));

        // Choosing proximity turns the first byte to 01, and picking 7 for the start hour turns
        // the middle byte to 07; the end hour stays 16 and ParamSync becomes 1.
        click(fa, R.id.rl_illuminate_proximity);
        click(fa, R.id.ll_start_hr);
        pick(R.id.picker_num, 7);
        click(fa, R.id.ConfirmBtn);
        assertArrayEquals(new String[]{"010716", "1"}, row("select Value_Str, ParamSync from tbModalParam where DID_Str=? and ParamID_Str='28'", DID));

        click(fa, R.id.ll_param_illuminate);
        assertEquals("7", text(fa, R.id.tv_start_hr));
        assertEquals("22", text(fa, R.id.tv_end_hr));
        // The mode read back shows as proximity checked and press unchecked, compared through the
        // drawable resource each image was created from.
        assertEquals(R.drawable.check_button_c, shadowOf(((ImageView) fa.findViewById(R.id.img_proximity)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.check_button_n, shadowOf(((ImageView) fa.findViewById(R.id.img_press)).getDrawable()).getCreatedFromResId());
    }

    private static long noon(int day) {
        // Uses the deprecated Date constructor, whose year counts from 1900 and month from 0, so
        // this is noon, local time, on the given day of January.
        return new Date(126, 0, day, 12, 0).getTime();
    }

    private static void putLog(long time, int event, String FID, int logSN) {
        // Rows go into the per-lock table the log tests create from TransferDB.CreateLog_sql;
        // EventTime is stored as milliseconds in text.
        sql("insert into tbLog_" + DID + " (EventTime, UserNM, Event, DID_Str, FID_Str, LogSN) values (?, '', ?, ?, ?, ?)",
                Long.toString(time), Integer.toString(event), DID, FID, Integer.toString(logSN));
    }

    @Test
    public void logListsTheLocksRowsNewestFirstWithDateHeadersAndNames() {
        sql("Create table IF not EXISTS tbLog_" + DID + TransferDB.CreateLog_sql);
        // tbDeleteList gives the names for each FID: F1 has a nickname, F2 an empty one.
        sql("insert into tbDeleteList (DID_Str, FID_Str, UserName, NickNM) values (?, 'F1', 'alice@example.com', 'Alice')", DID);
        sql("insert into tbDeleteList (DID_Str, FID_Str, UserName, NickNM) values (?, 'F2', 'bob@example.com', '')", DID);
        putLog(noon(5), 1, "F1", 1);
        putLog(noon(6), 6, "F2", 2);
        QuaretorMain_1 fa = openLock();
        click(fa, R.id.ll_param_log);

        ListView lv = (ListView) fa.findViewById(R.id.dataList);
        List<String> shown = new ArrayList<String>();
        // Each item is rendered as user name|event; date header rows have an empty user name and
        // carry the date in the event view.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            android.view.View v = lv.getAdapter().getView(i, null, lv);
            shown.add(((TextView) v.findViewById(R.id.logUserName)).getText() + "|" + ((TextView) v.findViewById(R.id.logEvent)).getText());
        }
        // A header's text is the first 10 characters of MyApp.mSDF's format of a time on that day.
        String day6 = MyApp.mSDF.format(new Date(noon(6))).substring(0, 10), day5 = MyApp.mSDF.format(new Date(noon(5))).substring(0, 10);
        // Newest first: day 6's event 6 comes before day 5's event 1; F2's empty nickname falls
        // back to its user name, while F1 shows its nickname.
        assertEquals("[|" + day6 + ", bob@example.com|Unlocked by card, |" + day5 + ", Alice|Unlocked]", shown.toString());
    }

    @Test
    public void logShareWritesTheCsvAndOffersItThroughTheFileProvider() throws Exception {
        sql("Create table IF not EXISTS tbLog_" + DID + TransferDB.CreateLog_sql);
        sql("insert into tbDeleteList (DID_Str, FID_Str, UserName, NickNM) values (?, 'F1', 'alice@example.com', 'Alice')", DID);
        putLog(noon(5), 1, "F1", 1);
        putLog(noon(5), 0x84, "F1", 2);     // an event the page hides
        // the phone's zone changed since the app last formatted a time
        MyApp.mSDF.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Saved so that the finally block restores both the default zone and mSDF's zone, keeping
        // later tests in the original zone even when an assertion fails.
        TimeZone was = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        QuaretorMain_1 fa = openLock();
        // The file name is the lock's name, Front door, with the space removed, under
        // QuareTor/Logs on external storage.
        File csv = new File(android.os.Environment.getExternalStorageDirectory(), "QuareTor/Logs/Frontdoor.csv");
        String shownTime;
        try {
            click(fa, R.id.ll_param_log);
            ListView lv = (ListView) fa.findViewById(R.id.dataList);
            // Item 1 is the first event row, after the date header at item 0.
            shownTime = ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.logTime)).getText().toString();
            // the page names the folder the CSV goes to
            assertEquals(csv.getParent(), text(fa, R.id.log_path));
            click(fa, R.id.rightMenuBtn);
        } finally {
            TimeZone.setDefault(was);
            MyApp.mSDF.setTimeZone(was);
        }

        // The share goes out as a chooser wrapping an intent whose EXTRA_STREAM is the file's
        // content URI.
        Intent chooser = shadowOf(fa).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.melrato.ble.quaretor_plus.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/QuareTor/Logs/Frontdoor.csv"));
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // The hidden 0x84 event is left out, so there is one data line after the first line.
        assertEquals(2, lines.size());
        // the rows the page shows, as it tells them: the user's name now and the event's text
        assertTrue(lines.get(1).endsWith(",\"Alice\",\"Unlocked\""));
        // at the time the first page opened after the zone change shows
        assertEquals(shownTime, lines.get(1).substring(11, 19));
    }

    @Test
    public void anEmptyLogGoesBackToTheLocksPageWhichSaysSoAndAGoneLockShowsNoPage() {
        sql("Create table IF not EXISTS tbLog_" + DID + TransferDB.CreateLog_sql);
        QuaretorMain_1 fa = openLock();

        Bundle args = new Bundle();
        // A DID with no stored lock: the log page builds no view, shows the not-client dialog and
        // leaves the activity running.
        args.putString("DID", "01010000000000000000000000000009");
        Fragment gone = new LogList();
        Fragment_Initial.Initial_FragParam(fa, gone, args, true, "LogListFragment");
        idle();
        assertNull(gone.getView());
        assertEquals(fa.getString(R.string.Tran_notClient_anymore_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleText)).getText().toString());
        assertFalse(fa.isFinishing());

        // Reopens the stored lock, whose log table exists but is empty; the log click then stays
        // on ParamActivity_1 and shows the empty-log message.
        shadowOf((ListView) fa.findViewById(R.id.lv_lock)).performItemClick(0);
        idle();
        click(fa, R.id.ll_param_log);
        assertFalse(fa.isFinishing());
        assertTrue(fa.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof ParamActivity_1);
        assertEquals(fa.getString(R.string.pages_log_empty),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    public void numberPickerTwoSendsEachValueToItsOwnHandler() {
        QuaretorMain_1 fa = Robolectric.setupActivity(QuaretorMain_1.class);
        final List<Message> got = new ArrayList<Message>();
        // One main-looper handler serves both pickers; each message is copied because the looper
        // recycles the original once handleMessage returns.
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(Message.obtain(msg));
            }
        };
        // 23 and 59 come back as the what of each picker's message, which is how a shared handler
        // tells the two apart.
        new number_picker_two(h, h, 23, 59, 8, 30, fa).show();
        pick(R.id.picker_num_1, 9);
        pick(R.id.picker_num_2, 45);

        // One message per pick: the first picker reports under what 23 with setValue1, the second
        // under 59 with setValue2.
        assertEquals(2, got.size());
        assertEquals(23, got.get(0).what);
        assertEquals(9, got.get(0).getData().getInt(number_picker_two.setValue1));
        assertEquals(59, got.get(1).what);
        assertEquals(45, got.get(1).getData().getInt(number_picker_two.setValue2));
    }
}
