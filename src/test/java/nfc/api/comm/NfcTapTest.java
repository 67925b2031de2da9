/*
 * Drives an NFC tap from QuaretorMain_1's new intent through to the dialog or list the page shows.
 * LockCore holds the lock's state and counters, NfcLock hands it to the activity through the
 * shadowed IsoDep, and a local backend answers the app. The tests cover pairing with a right or
 * wrong DIN, a first and a second log sync, joining a lock in IPA mode, renaming the phone's
 * client entry, a version the app rejects, and a tap before pairing. setUp puts back the GlobalVar
 * and MyApp statics that the tap code shares, and tearDown clears NfcLock.current and stops the
 * server.
 */
package nfc.api.comm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.TestPhone;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.api.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import standin.backend.BackendServer;
import standin.lock.LockCore;
import standin.lock.NfcLock;
import standin.lock.ShadowNfcLockIsoDep;

/**
 * A lock tapped on the phone (issue 13), from the main activity's NFC intent to what the page
 * shows, against the stand-in lock.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowNfcLockIsoDep.class)
public class NfcTapTest {
    /**
     * The phone's own FID; tests look it up upper-cased among the lock's user keys.
     */
    private String FID;

    private Context app;
    private BackendServer server;
    private ActivityController<QuaretorMain_1> controller;
    /**
     * The lock's state: DID, key, users, logs, received commands and unlock count, which the
     * assertions read after each tap.
     */
    private LockCore core;
    private NfcLock lock;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestBackend.start();
        TestPhone.ready(server);
        // Read after TestPhone.ready(server) has prepared the phone.
        FID = Infos.singleton().getFid();
        // These GlobalVar fields are static and outlive a test, so each one is put back to its
        // starting value before the activity is built.
        GlobalVar.ErrorStatus = "";
        GlobalVar.MimeType = "";
        GlobalVar.DeviceProtocol = 0;
        GlobalVar.first_run = true;
        GlobalVar.BlockSync = false;
        GlobalVar.tag = null;
        MyApp.NowState = "";
        // The DIN given here is what pair() compares against: pair("DIN123") matches it and
        // pair("WRONG") does not.
        core = new LockCore("0101", "DIN123");
        lock = new NfcLock(core, new byte[]{1, 2, 3, 4, 5, 6});
        // setup() runs the activity's lifecycle, so the statics above must already be reset by
        // this point.
        controller = Robolectric.buildActivity(QuaretorMain_1.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        NfcLock.current = null;
        server.stop();
    }

    /** The lock is tapped: the main activity gets its intent; waits for the tap to end. */
    private void tap() throws Exception {
        tap(controller, lock);
    }

    /** The same for another test class's activity and lock. */
    public static void tap(ActivityController<QuaretorMain_1> controller, NfcLock lock) throws Exception {
        // newIntent hands the lock's tap intent to the running activity, as a new NFC intent would
        // arrive.
        controller.newIntent(lock.tapIntent());
        // When the tap started nfc_communication.TapThread, the join waits for it with a 20-second
        // limit so a stuck tap cannot hang the test. The idle that follows runs whatever the
        // thread posted to the main looper, such as the result dialog.
        if (nfc_communication.TapThread != null)
            nfc_communication.TapThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lock, in pairing mode, tapped while the add-lock page (from the home header) waits: din and name typed, Save. */
    private byte[] pair(String din) throws Exception {
        // The tests check afterwards that pairing turned pairing mode off again.
        core.pairingMode = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);    // Save needs Bluetooth on
        // TestPhone.addLock opens the add-lock page from the home header and fills in the DIN and
        // name, so the tap finds the page waiting.
        TestPhone.addLock(controller.get(), din, "Front door");
        tap();
        // The lock's DID, which the tests turn into hex to find its rows and its log table.
        return core.DID;
    }

    private String shownTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleText)).getText().toString();
    }

    /** The home list's rows (name and DID). */
    private String homeList() {
        ListView lv = (ListView) controller.get().findViewById(R.id.lv_lock);
        StringBuilder rows = new StringBuilder();
        // Each adapter item's string form is appended, so contains() finds a name in any row.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            rows.append(lv.getAdapter().getItem(i));
        return rows.toString();
    }

    /** The lock's row on the home page tapped: its page. */
    private void lockPage() {
        shadowOf(Looper.getMainLooper()).idle();
        // Popping the whole back stack returns to the home page, so the list is showing before row
        // 0 is clicked; the lock is expected to be the first row.
        controller.get().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        shadowOf((ListView) controller.get().findViewById(R.id.lv_lock)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lock's page, then its NFC sync button: the next tap syncs. */
    private void syncButton() {
        lockPage();
        controller.get().findViewById(R.id.btn_nfc_sync).performClick();
    }

    /**
     * The query runs through Infos, and the cursor is closed before the count is returned.
     */
    private int count(String sql, String... args) {
        Cursor c = Infos.singleton().W_db_Open("Run", sql, args, app, true, null, "");
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aTapWhileTheAddLockPageWaitsPairsTheLockAndTheNextTapUnlocksIt() throws Exception {
        // After pairing: one device row with SN '0000' and three model params. The stored key's
        // first 16 bytes must equal the lock's key, the phone's FID must be among the lock's
        // users, pairing mode must be off and no BLE command may be pending.
        String hex = String_Byte.bytArrayToHex(pair("DIN123"));

        assertEquals(1, count("SELECT * FROM tbDeviceList WHERE DID_Str=? AND SN_Str='0000'", hex));
        assertEquals(3, count("SELECT * FROM tbModalParam WHERE DID_Str=?", hex));   // relock delay, illumination, DST
        assertArrayEquals(core.didFidKey, Arrays.copyOf(Infos.singleton().getDID_FID_Key(hex), 16));
        assertTrue(core.users.containsKey(FID.toUpperCase()));
        assertFalse(core.pairingMode);
        assertEquals("", GlobalVar.ble_Comm);
        assertTrue(homeList().contains("Front door"));
        // A second tap, now paired, must unlock exactly once and show the access-granted title.
        tap();
        assertEquals(1, core.unlockCount);
        assertEquals(app.getString(R.string.Tran_access_granted_title), shownTitle());
    }

    @Test
    public void aWrongDinGivesItsBoxAndPairsNothing() throws Exception {
        // A DIN that differs from the core's must show the wrong-DIN box and leave tbDeviceList
        // empty.
        pair("WRONG");

        assertEquals(app.getString(R.string.Tran_WrongDIN_title), shownTitle());
        assertEquals(0, count("SELECT * FROM tbDeviceList"));
    }

    private String shownMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString();
    }

    /** Eleven new logs: the first reply brings 8 and says more wait; the rest are read on a thread of its own. */
    @Test
    public void syncFromTheLocksPageStoresAllNewLogsAndSaysTheLockIsSynchronized() throws Exception {
        byte[] did = pair("DIN123");
        shadowOf(Looper.getMainLooper()).idle();
        // Ten unlock events and one event of type 3 make eleven new logs, more than the eight the
        // first reply brings.
        for (int i = 0; i < 10; i++)
            core.addLog(LockCore.EVENT_UNLOCK);
        core.addLog(3);
        syncButton();

        tap();

        assertEquals(app.getString(R.string.Tran_access_granted_title), shownTitle());
        assertEquals(app.getString(R.string.SyncDone), shownMessage());
        String table = "tbLog_" + String_Byte.bytArrayToHex(did);
        // The logs after the first eight are stored on another thread, so the test polls until the
        // table holds as many rows as the lock has logs.
        TestPhone.waitFor(() -> count("SELECT * FROM " + table) == core.logs.size());
        // The event-3 log was added last. Its serial, 12, must be in the log table and also be the
        // device row's LogSN.
        assertEquals(1, count("SELECT * FROM " + table + " WHERE LogSN=12 AND Event=3"));
        assertEquals(1, count("SELECT * FROM tbDeviceList WHERE LogSN=12"));
        // the lock's log page shows them
        controller.get().findViewById(R.id.ll_param_log).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ListView) controller.get().findViewById(R.id.dataList)).getAdapter().getCount() > 0);
    }

    @Test
    public void secondSyncStoresOnlyTheNewLogsAndSaysSo() throws Exception {
        byte[] did = pair("DIN123");
        core.addLog(LockCore.EVENT_UNLOCK);
        syncButton();
        tap();
        // the first sync's reads have ended
        TestPhone.waitFor(() -> !GlobalVar.BlockSync);
        // ShadowDialog.reset drops the first sync's dialog, so shownMessage reads the second
        // sync's message.
        ShadowDialog.reset();
        core.addLog(3);
        syncButton();

        tap();
        TestPhone.waitFor(() -> !GlobalVar.BlockSync);

        assertEquals(app.getString(R.string.SyncDone), shownMessage());
        // The row count must still equal the lock's log count, so the first sync's logs were not
        // stored twice. The new event-3 log has serial 3, and that serial also becomes the device
        // row's LogSN.
        assertEquals(core.logs.size(), count("SELECT * FROM tbLog_" + String_Byte.bytArrayToHex(did)));
        assertEquals(1, count("SELECT * FROM tbLog_" + String_Byte.bytArrayToHex(did) + " WHERE LogSN=3 AND Event=3"));
        assertEquals(1, count("SELECT * FROM tbDeviceList WHERE LogSN=3"));
    }

    /** The lock in IPA mode (its admin another phone), the invitation's lock in the list with no key of it yet. */
    private void invited() {
        core.name = "Front door";
        // One user that is not this phone stands for the lock's admin on another phone.
        core.users.put("AA000000000000000000000000000000", 0);
        lock.ipaMode = true;
        // The device row is written with the lock's DID but without its key, as an invitation
        // leaves it.
        stored(core.DID);
    }

    /** A lock in the list, with no key of it. */
    private void stored(byte[] did) {
        byte[] junk = new byte[16];
        Infos.singleton().appendDeviceList("Front door", "", "", MyApp.simNum, did, new byte[]{0, 1}, junk, junk, "", "", "", "", "",
                "", "0", "", "", "", "", "", "", "", "", "", "", 0, FID, "", "", "", "", "", "", "", 0, lock.mimeType(), "1", 0, "",
                null, "", "1", "", "", "", "", "", 0, "", "tbDeviceList");
    }

    @Test
    public void tapOnLockInIpaModeAddsThePhoneAsClient() throws Exception {
        invited();

        // Before the tap the stored row must not show on the home list; after the tap it must.
        assertFalse(homeList().contains("Front door"));

        tap();

        // Exactly one "0301" command must reach the lock, so the join is sent once.
        assertEquals(1, Collections.frequency(core.received, "0301"));
        assertTrue(homeList().contains("Front door"));
        assertTrue(core.users.containsKey(FID.toUpperCase()));
        String hex = String_Byte.bytArrayToHex(core.DID);
        // The join stores the lock's key: its first 16 bytes must match, and the next tap must
        // unlock.
        assertArrayEquals(core.didFidKey, Arrays.copyOf(Infos.singleton().getDID_FID_Key(hex), 16));
        tap();
        assertEquals(1, core.unlockCount);
    }

    /** The lock asks for its access code (0x0F) while the phone keeps another lock too: the phone joins all the same. */
    @Test
    public void tapOnLockAskingForItsAccessCodeBesideAnotherLockAddsThePhoneAsClient() throws Exception {
        invited();
        // A second stored device with another DIN means the phone holds two lock rows when the
        // lock reports status 0x0F.
        stored(new LockCore("0101", "DIN456").DID);
        lock.ipaStatus = 0x0F;

        tap();

        assertTrue(core.users.containsKey(FID.toUpperCase()));
    }

    /** The phone joined by IPA has its own entry on the lock's page: renamed there, the next tap sends the name. */
    @Test
    public void anIpaJoinedPhoneRenamesItselfAndTheNextTapSendsTheName() throws Exception {
        invited();
        tap();
        lockPage();
        ListView clients = (ListView) controller.get().findViewById(R.id.lv_client);
        // The phone's own entry is found by FID, compared without case, and clicked.
        for (int i = 0; i < clients.getCount(); i++)
            if (FID.equalsIgnoreCase((String) ((HashMap<?, ?>) clients.getItemAtPosition(i)).get("fid")))
                shadowOf(clients).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.btn_client_rename).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText("Carol");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        tap();

        // The last name the lock received must be "Carol". No device row may be left with
        // UR_NM_Sync '1', which means the rename no longer waits to be sent.
        assertEquals("Carol", new String(core.names.get(core.names.size() - 1)));
        assertEquals(0, count("SELECT * FROM tbDeviceList WHERE UR_NM_Sync='1'"));
    }

    @Test
    public void lockOfNewerProtocolGivesUnsupportedVersion() throws Exception {
        // Both ends of the lock's version range are "20". The tap must show the
        // unsupported-version title, and the lock must receive no command at all.
        lock.startVer = "20";
        lock.endVer = "20";

        tap();

        assertEquals(app.getString(R.string.Unsupport_Version_title), shownTitle());
        assertTrue(core.received.isEmpty());
    }

    @Test
    public void tapOnLockNotPairedIsDenied() throws Exception {
        // Without pairing first, the tap must leave the unlock count at zero and show the denied
        // title.
        tap();

        assertEquals(0, core.unlockCount);
        assertEquals(app.getString(R.string.Tran_access_denied_title), shownTitle());
    }
}
