package com.melrato.quaretor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrato.ble.quaretor.LockPagesTest;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.api.TestBackend;
import com.melrato.keybutler.ota.controller.RegisterValidateController_1;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import nfc.api.API_DBHelper;
import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.comm.NfcTapTest;
import nfc.api.general_fun.String_Byte;
import quaretor.server.time_zone.time_zone_scan;
import standin.backend.BackendServer;
import standin.backend.WifiGateway;
import standin.lock.BleLock;
import standin.lock.LockCore;
import standin.lock.NfcLock;
import standin.lock.ShadowNfcLockIsoDep;

/**
 * Bluetooth LE jobs against the stand-in lock, started from the main activity; a lock's clients
 * managed from its page (the lock also answers NFC taps).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcLockIsoDep.class)
public class BleLockTest {
    static final String BOB = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";

    private ActivityController<QuaretorMain_1> controller;
    private QuaretorMain_1 fa;
    private LockCore core;
    private BleLock lock;

    @Before
    public void setUp() {
        TestPhone.ready();
        core = new LockCore("0103", "rs1234");
        lock = new BleLock(core, "AA:BB:CC:DD:EE:01");
        controller = Robolectric.buildActivity(QuaretorMain_1.class).setup();
        fa = controller.get();
    }

    /** Runs what the app and the lock post, at most 500 steps (a session that never ends fails). */
    private static void idle() {
        for (int i = 0; i < 500 && !shadowOf(Looper.getMainLooper()).isIdle(); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Types din and name on the add-lock page (opened from the home header) and saves. */
    private void addLock(String din, String name) {
        TestPhone.addLock(fa, din, name);
        idle();
    }

    /** The lock, in pairing mode, paired through the add-lock page; its DID. */
    private String paired() {
        core.pairingMode = true;
        lock.advertise();
        addLock("rs1234", "Front door");
        return core.didHex();
    }

    /** Back home from the add-lock page, the lock's row tapped and its page's unlock button pressed. */
    private void unlockFromItsPage() {
        openLockPage();
        fa.findViewById(R.id.btn_unlock).performClick();
        idle();
    }

    /** The lock opened from its page, and the admin's silent sync 2 s later (which reads its TIDs) run. */
    private void openedOnce() {
        unlockFromItsPage();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        idle();
    }

    /** Back home, the lock's row tapped. */
    private void openLockPage() {
        fa.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        shadowOf((ListView) fa.findViewById(R.id.lv_lock)).performItemClick(0);
        idle();
    }

    /** The lock's next sync: an admin's BLE session. */
    private void sync(String DID) {
        new AutoScan_21(true, DID, "Sync_Only");
        idle();
    }

    /** The lock paired; Bob's phone joined it and the admin's sync listed him; the lock's page open. */
    private String pairedWithBob() {
        String DID = paired();
        core.addPhoneClient(String_Byte.HextoByteArray(BOB), "Bob");
        sync(DID);
        openLockPage();
        return DID;
    }

    /** The client's row tapped on the lock's page. */
    private void openClient(String name) {
        ListView list = (ListView) fa.findViewById(R.id.lv_client);
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((HashMap<?, ?>) list.getItemAtPosition(i)).get("name")) || name.equals(((HashMap<?, ?>) list.getItemAtPosition(i)).get("fid")))
                shadowOf(list).performItemClick(i);
        idle();
    }

    /** The stand-in backend this phone signed up on, which already knows Bob as the account's client of DID. */
    private static BackendServer cloudKnowsBob(String DID) {
        BackendServer server = TestPhone.server();
        server.backend().handle("POST", "/api/client/v2/", Infos.singleton().getToken(), "{\"DID\":\"" + DID + "\",\"FID\":\"" + BOB + "\",\"access_right\":{\"mode\":0}}");
        return server;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.call());
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    private String unlockResult() {
        return ((TextView) fa.findViewById(R.id.tv_unlock_result)).getText().toString();
    }

    private static int count(String sql, String... args) {
        Cursor c = Infos.singleton().W_db_Open("Run", sql, args, MyApp.mContext, true, null, "");
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    /** The title of the last box shown (the session's end may have closed it since). */
    private static String dialogTitle() {
        Dialog dlg = ShadowDialog.getLatestDialog();
        return ((TextView) dlg.findViewById(R.id.titleText)).getText().toString();
    }

    @Test
    public void addingALockWithItsDinPairsItAndListsItAtHome() {
        String DID = paired();

        assertTrue(Infos.singleton().IsAdmin(DID));
        assertFalse(core.pairingMode);
        fa.getSupportFragmentManager().popBackStackImmediate();
        ListView list = (ListView) fa.findViewById(R.id.lv_lock);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("Front door"));
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    @Test
    public void locksPairOneAfterTheOther() {
        paired();
        for (int n = 2; n <= 3; n++) {
            fa.getSupportFragmentManager().popBackStackImmediate();
            LockCore next = new LockCore("0103", "rs000" + n);
            next.pairingMode = true;
            new BleLock(next, "AA:BB:CC:DD:EE:0" + n).advertise();
            addLock("rs000" + n, "Door " + n);
            assertTrue(Infos.singleton().IsAdmin(next.didHex()));
        }
        assertEquals(3, count("SELECT COUNT(*) FROM tbDeviceList"));
    }

    @Test
    public void aWrongDinPairsNothing() {
        core.pairingMode = true;
        lock.advertise();
        addLock("rs9999", "Front door");

        assertEquals(fa.getString(R.string.Tran_WrongDIN_title), dialogTitle());
        assertEquals(0, count("SELECT COUNT(*) FROM tbDeviceList"));
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    @Test
    public void anEmptyDinGivesTheFieldDialog() {
        addLock("", "Front door");

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(fa.getString(R.string.Msg_FieldWrong_title), dialogTitle());
        assertTrue(core.received.isEmpty());
        assertEquals("", GlobalVar.ActMode);
    }

    @Test
    public void anInterruptedLocationRequestOnTheAddLockPageSaysItIsMissing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        TestPhone.click(fa, R.id.btn_add_lock);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        // the request interrupted: no permission and no result comes back
        fa.onRequestPermissionsResult(shadowOf(fa).getLastRequestedPermission().requestCode, new String[0], new int[0]);

        assertEquals(fa.getString(R.string.GPS_title_NO), dialogTitle());
    }

    @Test
    public void unlockingAStoredLockFromItsPageSendsTheActionCodeAndShowsUnlocked() {
        core.deadbolt = true;
        String DID = paired();

        unlockFromItsPage();

        assertEquals(DID, GlobalVar.OpenLock_DID);
        assertEquals(1, core.unlockCount);
        assertEquals(0x10, core.lastAction);   // protocol 9, manual locking, deadbolt out: deadbolt open
        assertEquals("", GlobalVar.ActMode);
        // the result shows on the lock's page, which is open, so no access-granted box
        assertEquals(fa.getString(R.string.unlockui_unlocked), unlockResult());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    @Test
    public void anNfcTapAfterABleUnlockShowsAccessGranted() throws Exception {
        MyApp.NowState = "";    // no NFC job left over
        paired();
        unlockFromItsPage();

        NfcTapTest.tap(controller, new NfcLock(core, new byte[]{1, 2, 3, 4, 5, 6}));
        NfcLock.current = null;

        assertEquals(2, core.unlockCount);
        assertEquals(fa.getString(R.string.Tran_access_granted_title), dialogTitle());
    }

    /** A BLE sync that read eleven logs, then the lock page's NFC sync: it says the lock is synchronized. */
    @Test
    public void anNfcSyncAfterABleSyncSaysTheLockIsSynchronized() throws Exception {
        MyApp.NowState = "";
        String DID = paired();
        for (int i = 0; i < 10; i++)
            core.addLog(LockCore.EVENT_UNLOCK);
        sync(DID);
        openLockPage();
        fa.findViewById(R.id.btn_nfc_sync).performClick();

        NfcTapTest.tap(controller, new NfcLock(core, new byte[]{1, 2, 3, 4, 5, 6}));
        // the sync's TID read runs on a thread of its own
        TestPhone.waitFor(() -> !GlobalVar.BlockSync);
        NfcLock.current = null;

        assertEquals(fa.getString(R.string.SyncDone), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    public void anAdminSyncStoresTheLocksNewLogsForItsLogPage() {
        String DID = paired();
        for (int i = 0; i < 10; i++)
            core.addLog(LockCore.EVENT_UNLOCK);

        new AutoScan_21(true, DID, "Sync_Only");
        idle();

        assertEquals(core.logs.size(), count("SELECT COUNT(*) FROM tbLog_" + DID));
        assertEquals(core.logs.size(), count("SELECT LogSN FROM tbDeviceList WHERE DID_Str=?", DID));
        assertTrue(core.received.contains("0702"));   // the sync ran on to its end
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    @Test
    public void aQueuedPasswordIsSentAndItsRowMarkedDone() {
        String DID = paired();
        Infos.singleton().append_tbWifi_Request(DID, "00112233445566778899AABBCCDDEEFF", 0, "", 0, 0, 0, null, "0", "34373131",
                "Guest", new byte[22], 0, 0, "tbWifi_Request");

        new AutoScan_21(true, DID, "Sync_Only");
        idle();

        assertEquals(1, core.passwords.size());
        assertEquals(1, count("SELECT COUNT(*) FROM tbWifi_Request WHERE DID_Str=? AND Flag='3'", DID));
        // the step waits for nothing more: the watchdog ends the session
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(PureControl.TIMEOUT + 1));
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    /** A known card named "Garage fob" queued for the lock, and a sync that sends it; the card's FID. */
    private String knownCardSynced(String DID) {
        String card = "0123456789abcdef0123456789abcdef";
        Infos.singleton().appendClientList(String_Byte.HextoByteArray(DID), "", new byte[]{0x10}, "Garage fob", "", "", 0, "", "", "", "", "",
                String_Byte.HextoByteArray(card), card, "C", null, null, null, 0, 0, "KnownCard", "", "", "", 0, "", "", "", "tbClientList");
        AccessRight.InsertAccessDB(DID, card, new byte[]{0x10}, MyApp.mContext);

        new AutoScan_21(true, DID, "Sync_Only");
        idle();
        return card;
    }

    @Test
    public void aQueuedKnownCardIsSentAndBecomesACardClientByItsName() {
        String DID = paired();
        String card = knownCardSynced(DID);

        assertEquals(1, core.knownCards.size());
        assertEquals(0, count("SELECT COUNT(*) FROM tbClientList WHERE ClientStatus='KnownCard'"));
        assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND FID_Str=? AND IsCard='C' AND UserName='Garage fob'", DID, card));
    }

    @Test
    public void syncedLogsShowTheirUsersNamesAroundAnUnknownCard() throws Exception {
        String DID = paired();
        knownCardSynced(DID);
        int fob = core.clients.get(0).sn;
        core.addLog(fob, 6, new byte[16]);                          // unlocked by card
        core.addLog(0xFFFF, 26, String_Byte.HextoByteArray("00112233445566778899aabbccddeeff"));   // an unknown card
        core.addLog(fob, 6, new byte[16]);

        new AutoScan_21(true, DID, "Sync_Only");
        idle();
        // the lock's log page, and its share button's CSV
        fa.getSupportFragmentManager().popBackStackImmediate();
        shadowOf((ListView) fa.findViewById(R.id.lv_lock)).performItemClick(0);
        idle();
        fa.findViewById(R.id.ll_param_log).performClick();
        idle();
        fa.findViewById(R.id.rightMenuBtn).performClick();
        List<String> csv = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "QuareTor/Logs/Frontdoor.csv").toPath());

        assertEquals(core.logs.size() + 1, csv.size());
        String card = ",\"Garage fob\",\"" + fa.getString(R.string.Tran_log_Card_Unlock_Door) + "\"";
        assertTrue(csv.get(csv.size() - 3).endsWith(card));
        assertTrue(csv.get(csv.size() - 2).endsWith(",\"\",\"" + fa.getString(R.string.Tran_log_Unknown_Card) + "\""));
        assertTrue(csv.get(csv.size() - 1).endsWith(card));
    }

    /** After a sync, the log page names Bob's line and the admin's on its list and in its CSV. */
    @Test
    public void theLogPageNamesTheClientsAndTheAdminAfterASync() throws Exception {
        String DID = pairedWithBob();
        core.addLog(core.client(BOB).sn, LockCore.EVENT_UNLOCK, new byte[16]);
        core.addLog(LockCore.EVENT_UNLOCK);    // by the admin
        sync(DID);
        openLockPage();
        fa.findViewById(R.id.ll_param_log).performClick();
        idle();
        fa.findViewById(R.id.rightMenuBtn).performClick();

        ListView lv = (ListView) fa.findViewById(R.id.dataList);
        // newest first: the day's header, the admin's line, Bob's
        assertEquals(Infos.singleton().getUserName(), ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.logUserName)).getText().toString());
        assertEquals("Bob", ((TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.logUserName)).getText().toString());
        List<String> csv = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "QuareTor/Logs/Frontdoor.csv").toPath());
        assertTrue(csv.get(csv.size() - 1).endsWith(",\"" + Infos.singleton().getUserName() + "\",\"" + fa.getString(R.string.Tran_log_Unlock_Door) + "\""));
    }

    /**
     * A lock of model 0102 (cards and codes) paired, then from the home header "Add client", the
     * client type row, next, the lock, the one-time right and save.
     */
    private void addClientOfType(int typeRow) {
        core = new LockCore("0102", "rs1234");
        lock = new BleLock(core, "AA:BB:CC:DD:EE:02");
        paired();
        addAnotherOfType(typeRow);
    }

    /** Back home, "Add client", the client type row, next, the lock, the one-time right and save. */
    private void addAnotherOfType(int typeRow) {
        fa.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fa.findViewById(R.id.btn_add_client).performClick();
        idle();
        fa.findViewById(R.id.ll_clientType).performClick();
        ShadowDialog.getLatestDialog().findViewById(typeRow).performClick();
        idle();
        fa.findViewById(R.id.rightMenuBtn).performClick();
        idle();
        oneTimeRightForTheListedLock();
    }

    @Test
    public void aCardAddedFromTheAddClientPageJoinsAtTheLockInIpaModeWithTheChosenRight() {
        addClientOfType(R.id.ll_card_choose);

        assertTrue(core.received.contains("0503"));   // the IPA session
        byte[] card = String_Byte.HextoByteArray("0123456789abcdef0123456789abcdef");
        assertTrue(core.presentCard(card));
        assertArrayEquals(card, core.clients.get(0).fid);
        assertArrayEquals(AccessRight.once_access, core.clients.get(0).right);
        assertFalse(core.presentCard(card));          // IPA mode takes one card
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    @Test
    public void twoCardsAddedOneAfterTheOtherAreBothListedAndBackedUp() {
        addClientOfType(R.id.ll_card_choose);
        assertTrue(core.presentCard(String_Byte.HextoByteArray(BOB)));
        lock.advertise();
        addAnotherOfType(R.id.ll_card_choose);
        assertTrue(core.presentCard(String_Byte.HextoByteArray(BOB.replace('b', 'c'))));
        lock.advertise();
        String DID = core.didHex();

        sync(DID);
        assertEquals(2, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND IsCard='C'", DID));
        TestPhone.pendingRequestPass();
        assertEquals(2, TestPhone.server().backend().account(Infos.singleton().getEmail()).backup.get("bpsclient").size());
    }

    /** Three new clients with long names and eight logs: more than one BLE reply frame can carry. */
    @Test
    public void aSyncWithThreeNewClientsAndEightLogsBringsThemAll() {
        String DID = paired();
        for (int i = 0; i < 3; i++)
            core.addPhoneClient(String_Byte.HextoByteArray(BOB.replace('b', (char) ('c' + i))), "Client number  " + i);
        for (int i = 0; i < 8; i++)
            core.addLog(LockCore.EVENT_UNLOCK);

        sync(DID);
        assertEquals(4, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=?", DID));
        assertEquals(core.logs.size(), count("SELECT COUNT(*) FROM tbLog_" + DID));
    }

    @Test
    public void aPasswordAddedFromTheAddClientPageOpensTheLock() {
        addClientOfType(R.id.ll_password_choose);
        ((EditText) fa.findViewById(R.id.inputPassword)).setText("2580");
        ((EditText) fa.findViewById(R.id.inputClientNM)).setText("Cleaner");
        fa.findViewById(R.id.rightMenuBtn).performClick();
        idle();

        assertEquals("Cleaner", core.codes.get("2580").name);
        assertArrayEquals(AccessRight.once_access, core.codes.get("2580").right);
        assertTrue(core.enterCode("2580"));
        assertFalse(core.enterCode("0000"));
        assertEquals(1, count("SELECT COUNT(*) FROM tbWifi_Request WHERE Flag='3'"));
    }

    @Test
    public void aPasswordWhoseNameTakesMoreThanSixteenBytesReachesTheLockCut() {
        addClientOfType(R.id.ll_password_choose);
        ((EditText) fa.findViewById(R.id.inputPassword)).setText("2580");
        ((EditText) fa.findViewById(R.id.inputClientNM)).setText("Ärztin Müllerin");    // 15 letters, 17 bytes
        fa.findViewById(R.id.rightMenuBtn).performClick();
        idle();

        assertEquals("Ärztin Müller", core.codes.get("2580").name);
    }

    /** Runs the main looper until done says so (a worker thread answers), at most 5 s. */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** On the add-client page's lock list: its lock, the one-time right and save. */
    private void oneTimeRightForTheListedLock() {
        shadowOf((ListView) fa.findViewById(R.id.lv_choose)).performItemClick(0);
        idle();
        fa.findViewById(R.id.mode_one_time).performClick();
        fa.findViewById(R.id.rightMenuBtn).performClick();
        idle();
    }

    /** Online, from the home header "Add client": the account's e-mail, next, the lock, the one-time right and save: the message page. */
    private void addPhoneClient(String email) throws InterruptedException {
        openLockListFor(email);
        oneTimeRightForTheListedLock();
    }

    /** Online, from the home header "Add client": the account's e-mail and next: the lock list. */
    private void openLockListFor(String email) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) MyApp.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        fa.findViewById(R.id.btn_add_client).performClick();
        idle();
        ((EditText) fa.findViewById(R.id.email)).setText(email);
        fa.findViewById(R.id.rightMenuBtn).performClick();
        waitUntil(() -> fa.findViewById(R.id.lv_choose) != null);
    }

    /** This phone signed in as email (its backup restored), on the start page. */
    private void signInAs(String email) {
        assertNull(RegisterValidateController_1.SignIn(MyApp.mContext, email, "secret"));
        controller = Robolectric.buildActivity(QuaretorMain_1.class).setup();
        fa = controller.get();
    }

    private void nfcTap() throws Exception {
        MyApp.NowState = "";
        NfcTapTest.tap(controller, new NfcLock(core, new byte[]{1, 2, 3, 4, 5, 6}));
    }

    @Test
    public void twoPhoneClientsGetTheirCredentialsRegisterAndUnlockOverBleAndNfcAndTheAdminsSyncListsBoth() throws Exception {
        BackendServer server = TestPhone.server();
        String me = Infos.singleton().getEmail();
        String[] emails = {"bob.phone@example.com", "carol.phone@example.com"}, fids = new String[2];
        // the lock paired here and opened once: the silent sync that follows the admin's unlock
        // reads its TIDs; the pending-request service's pass backs it up
        String DID = paired();
        openedOnce();
        TestPhone.pendingRequestPass();

        // the admin adds each, with a one-time right, and sends each its credential
        for (int i = 0; i < 2; i++) {
            fids[i] = TestBackend.signUp(server, emails[i], null).uuid;
            fa.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            addPhoneClient(emails[i]);
            fa.findViewById(R.id.rightMenuBtn).performClick();
            waitUntil(() -> fa.findViewById(R.id.tv_msg_access) == null);
        }

        // each client's phone: its sign-in brings the credential, its first BLE unlock (bob) or
        // NFC tap (carol) registers it at the lock, its next BLE unlock and NFC tap open
        for (int i = 0; i < 2; i++) {
            signInAs(emails[i]);
            if (i == 0) {
                unlockFromItsPage();
            } else {
                nfcTap();
                // the registering tap opened nothing, and does not say it did
                assertNotEquals(fa.getString(R.string.Tran_access_granted_title), TestPhone.shownTitle());
            }
            assertTrue(core.users.containsKey(fids[i].toUpperCase()));
            assertEquals(0, count("SELECT COUNT(*) FROM tbPRC_TID WHERE Admin_Client='C'"));
            int unlocks = core.unlockCount;
            unlockFromItsPage();
            assertEquals(fa.getString(R.string.unlockui_unlocked), unlockResult());
            nfcTap();
            assertEquals(unlocks + 2, core.unlockCount);
            // the client's own row names it as a phone
            HashMap<?, ?> own = (HashMap<?, ?>) ((ListView) fa.findViewById(R.id.lv_client)).getItemAtPosition(0);
            assertEquals(server.backend().account(emails[i]).username + "|" + fa.getString(R.string.ClientPhone), own.get("name") + "|" + own.get("type"));
            // the key the lock gave reaches the backup, which the client's next sign-in restores
            TestPhone.pendingRequestPass();
        }
        // carol's pass kept her one record, her admin's: signing in afresh, she lists the lock once
        assertTrue(server.backend().account(emails[1]).backup.getOrDefault("bpsclient", new java.util.ArrayList<>()).isEmpty());
        signInAs(emails[1]);
        assertEquals(1, ((ListView) fa.findViewById(R.id.lv_lock)).getCount());
        // carol renames herself on her client page: the client sync after her next unlock takes the name to the lock
        openLockPage();
        openClient(fids[1]);
        rename("Caroline");
        unlockFromItsPage();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        idle();
        assertEquals("Caroline", core.client(fids[1]).name);

        // the admin's phone again: its sync lists both as the lock reports them, each under its
        // serial, with its right; deleting bob leaves carol able to unlock
        signInAs(me);
        openLockPage();
        assertEquals("5", text(R.id.tv_param_relock));    // never changed, restored as the page shows it
        sync(DID);
        for (int i = 0; i < 2; i++)
            assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND FID_Str=? AND SN_Str=?", DID, fids[i], "000" + (i + 1)));
        // bob under the name his registration sent (the lock keeps 16 characters), carol under her new one
        assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE FID_Str=? AND UserName=?", fids[0], server.backend().account(emails[0]).username.substring(0, 16)));
        assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE FID_Str=? AND UserName='Caroline'", fids[1]));
        Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbAccessRight where DID_Str=? and FID_Str=?",
                new String[]{DID, fids[0]}, MyApp.mContext, true, null, "");
        assertArrayEquals(AccessRight.once_access, AccessRight.TransferDB_Access(c));
        c.close();
        openLockPage();
        openClient(fids[0]);
        fa.findViewById(R.id.btn_client_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        sync(DID);
        assertNull(core.client(fids[0]));
        // bob's e-mail, kept through the admin's syncs, is among the known clients; picking it goes on to the lock choice
        fa.findViewById(R.id.btn_add_client).performClick();
        idle();
        fa.findViewById(R.id.ClientBtn).performClick();
        idle();
        ListView known = (ListView) fa.getSupportFragmentManager().findFragmentByTag("Client_Email_ListFragment").getView().findViewById(R.id.lv_choose);
        int bob = 0;
        while (!emails[0].equals(known.getItemAtPosition(bob)))
            bob++;
        shadowOf(known).performItemClick(bob);
        waitUntil(() -> fa.getSupportFragmentManager().findFragmentByTag("QuaretorActivityFragment") != null);
        signInAs(emails[1]);
        int unlocks = core.unlockCount;
        unlockFromItsPage();
        assertEquals(unlocks + 1, core.unlockCount);
    }

    /**
     * A code lock's phone client, added with the code-lock right page's technician right on
     * Mondays, registers and opens; her admin's sync, and then a restore, keep her right. Her
     * admin's edit of it reaches the lock through her phone, which goes on opening.
     */
    @Test
    public void aCodeLocksPhoneClientRegistersAndOpensAndKeepsHerRight() throws Exception {
        String dee = TestBackend.signUp(TestPhone.server(), "dee.phone@example.com", null).uuid, me = Infos.singleton().getEmail();
        core = new LockCore("0201", "rs1234");
        lock = new BleLock(core, "AA:BB:CC:DD:EE:02");
        String DID = paired();
        openedOnce();
        TestPhone.pendingRequestPass();
        fa.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        openLockListFor("dee.phone@example.com");
        shadowOf((ListView) fa.findViewById(R.id.lv_choose)).performItemClick(0);
        idle();
        codePattern("on", "day2");
        click(R.id.rl_AR_Type);
        click(R.id.ar_type_technician);
        fa.findViewById(R.id.rightMenuBtn).performClick();
        idle();
        fa.findViewById(R.id.rightMenuBtn).performClick();
        waitUntil(() -> fa.findViewById(R.id.tv_msg_access) == null);

        signInAs("dee.phone@example.com");
        unlockFromItsPage();
        assertTrue(core.users.containsKey(dee.toUpperCase()));
        unlockFromItsPage();
        assertEquals(fa.getString(R.string.unlockui_unlocked), unlockResult());
        TestPhone.pendingRequestPass();
        for (int pass = 0; pass < 2; pass++) {
            signInAs(me);
            if (pass == 0)
                sync(DID);
            openLockPage();
            openClient(dee);
            assertEquals(fa.getString(R.string.AR_Technician) + ", Mon 08:00-20:00", text(R.id.tv_client_right));
            TestPhone.pendingRequestPass();
        }
        // another client begun here; her admin adds Tuesday on her page, the message page naming her
        TestBackend.signUp(TestPhone.server(), "eve.phone@example.com", null);
        openLockListFor("eve.phone@example.com");
        shadowOf((ListView) fa.findViewById(R.id.lv_choose)).performItemClick(0);
        idle();
        openLockPage();
        openClient(dee);
        click(R.id.btn_client_right);
        codePattern("day3");
        click(R.id.rightMenuBtn);
        assertEquals("dee.phone@exampl (dee.phone@example.com)", text(R.id.tv_msg_account));
        fa.findViewById(R.id.rightMenuBtn).performClick();
        waitUntil(() -> fa.findViewById(R.id.tv_msg_access) == null);
        // her next sign-in and tap give the lock her new right, and she opens under it
        signInAs("dee.phone@example.com");
        unlockFromItsPage();
        unlockFromItsPage();
        assertEquals(fa.getString(R.string.unlockui_unlocked), unlockResult());
        assertArrayEquals(Arrays.copyOf(new byte[]{0x0C, 8, 20}, 12), core.client(dee).right);
        signInAs(me);
        sync(DID);
        openLockPage();
        openClient(dee);
        assertEquals(fa.getString(R.string.AR_Technician) + ", Mon, Tue 08:00-20:00", text(R.id.tv_client_right));
    }

    /**
     * The admin keeps her phone: a code lock's phone client she added, synced before and after
     * her first tap registers her, is named with her e-mail on the message page of an edit; the
     * backup pass leaves the cloud her e-mail; deleted, she is among the known clients.
     */
    @Test
    public void theAdminsOwnPhoneKeepsTheEmailOfAClientItAdded() throws Exception {
        String email = "fay.phone@example.com", fay = TestBackend.signUp(TestPhone.server(), email, null).uuid;
        core = new LockCore("0201", "rs1234");
        lock = new BleLock(core, "AA:BB:CC:DD:EE:02");
        String DID = paired();
        openedOnce();
        fa.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        openLockListFor(email);
        shadowOf((ListView) fa.findViewById(R.id.lv_choose)).performItemClick(0);
        idle();
        codePattern("on", "day2");
        fa.findViewById(R.id.rightMenuBtn).performClick();
        idle();
        fa.findViewById(R.id.rightMenuBtn).performClick();
        waitUntil(() -> fa.findViewById(R.id.tv_msg_access) == null);
        sync(DID);
        core.addPhoneClient(String_Byte.HextoByteArray(fay), "Fay");
        sync(DID);
        openLockPage();
        openClient(fay);
        click(R.id.btn_client_right);
        codePattern("day3");
        click(R.id.rightMenuBtn);
        assertEquals("Fay (" + email + ")", text(R.id.tv_msg_account));
        TestPhone.pendingRequestPass();
        assertEquals(Arrays.asList(email), TestPhone.server().backend().account(Infos.singleton().getEmail()).backup.get("bpsaccount").stream()
                .filter(row -> fay.equalsIgnoreCase(row.get("FID").getAsString())).map(row -> row.get("email").getAsString()).collect(java.util.stream.Collectors.toList()));
        openLockPage();
        openClient(fay);
        fa.findViewById(R.id.btn_client_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        sync(DID);
        fa.findViewById(R.id.btn_add_client).performClick();
        idle();
        fa.findViewById(R.id.ClientBtn).performClick();
        idle();
        ListView known = (ListView) fa.getSupportFragmentManager().findFragmentByTag("Client_Email_ListFragment").getView().findViewById(R.id.lv_choose);
        assertEquals(email, known.getItemAtPosition(0));
        shadowOf(known).performItemClick(0);
        waitUntil(() -> fa.getSupportFragmentManager().findFragmentByTag("QuaretorActivityFragment") != null);
    }

    /** On the code-lock right page: the pattern page, the boxes of tags clicked, save. */
    private void codePattern(String... tags) {
        click(R.id.rl_AccessPattern);
        View pattern = fa.getSupportFragmentManager().findFragmentByTag("Code_FreeModeFragmentFragment").getView();
        for (String tag : tags)
            pattern.findViewWithTag(tag).performClick();
        pattern.findViewById(R.id.rightMenuBtn).performClick();
        idle();
    }

    @Test
    public void aChangedParameterReachesTheLockOnTheNextSync() {
        String DID = paired();
        Infos.singleton().W_db_Open("Create", "INSERT INTO tbModalParam (DID_Str, ParamID, ParamID_Str, ParamSync, Value, Value_Str) VALUES (?, X'0A', '0a', '1', X'1E', '14')",
                new String[]{DID}, MyApp.mContext, false, null, "");

        new AutoScan_21(true, DID, "Sync_Only");
        idle();

        assertArrayEquals(new byte[]{0x1E}, core.params.get(0x0A));
        assertEquals(0, count("SELECT COUNT(*) FROM tbModalParam WHERE ParamSync='1'"));
    }

    /** From home, the row of the lock named name tapped: its page list. */
    private void openLockPage(String name) {
        ListView list = (ListView) fa.findViewById(R.id.lv_lock);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().contains(name))
                shadowOf(list).performItemClick(i);
        idle();
    }

    private void click(int id) {
        fa.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) fa.findViewById(id)).getText().toString();
    }

    /** The lock's page shows its relock delay, and its illumination page the hours 8 to endHour. */
    private void assertPagesShow(String name, int relock, int endHour) {
        openLockPage(name);
        assertEquals(Integer.toString(relock), text(R.id.tv_param_relock));
        click(R.id.ll_param_illuminate);
        assertEquals("8", text(R.id.tv_start_hr));
        assertEquals(Integer.toString(endHour), text(R.id.tv_end_hr));
        fa.getSupportFragmentManager().popBackStackImmediate();
        fa.getSupportFragmentManager().popBackStackImmediate();
    }

    @Test
    public void twoLocksPairedHereKeepTheirSettingsAndCardClientThroughTheCloudBackupOnAFreshInstall() throws Exception {
        LockCore core2 = new LockCore("0103", "rs5678");
        BleLock lock2 = new BleLock(core2, "AA:BB:CC:DD:EE:03");
        addClientOfType(R.id.ll_card_choose);
        byte[] card = String_Byte.HextoByteArray("0123456789abcdef0123456789abcdef");
        assertTrue(core.presentCard(card));
        String[] DID = {core.didHex(), null};
        fa.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        lock.advertise();
        core2.pairingMode = true;
        lock2.advertise();
        addLock("rs5678", "Back door");
        DID[1] = core2.didHex();
        fa.getSupportFragmentManager().popBackStackImmediate();
        String[] names = {"Front door", "Back door"};
        LockCore[] cores = {core, core2};

        for (int i = 0; i < 2; i++) {
            openLockPage(names[i]);
            click(R.id.ll_param_relock);
            click(R.id.ll_relock_delay);
            LockPagesTest.pick(R.id.picker_num, 17 + i);
            click(R.id.rightMenuBtn);
            click(R.id.ll_param_illuminate);
            click(R.id.rl_illuminate_press);
            click(R.id.ll_start_hr);
            LockPagesTest.pick(R.id.picker_num, 8);
            click(R.id.ll_end_hr);
            LockPagesTest.pick(R.id.picker_num, 20 + i);
            click(R.id.ConfirmBtn);
            fa.getSupportFragmentManager().popBackStackImmediate();
            new AutoScan_21(true, DID[i], "Sync_Only");
            idle();
        }

        for (int i = 0; i < 2; i++) {
            assertArrayEquals(new byte[]{(byte) (17 + i)}, cores[i].params.get(0x0A));
            assertArrayEquals(new byte[]{2, 8, (byte) (20 + i)}, cores[i].params.get(0x28));
            assertPagesShow(names[i], 17 + i, 20 + i);
        }

        // the pending-request service's pass backs the locks up; a fresh install signs in to the account
        String email = Infos.singleton().getEmail();
        TestPhone.pendingRequestPass();
        TestPhone.freshInstall();
        fa = Robolectric.setupActivity(QuaretorMain_1.class);
        TestPhone.signIn(fa, email);
        assertEquals(2, ((ListView) fa.findViewById(R.id.lv_lock)).getCount());
        for (int i = 0; i < 2; i++)
            assertPagesShow(names[i], 17 + i, 20 + i);
        assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND FID_Str=? AND IsCard='C'", DID[0], String_Byte.bytArrayToHex(card)));
        lock2.advertise();
        openLockPage(names[1]);
        click(R.id.btn_unlock);
        assertEquals(1, core2.unlockCount);
    }

    @Test
    public void aLockWhoseDstDiffersFromThisYearsGetsItAtItsNextSyncAfterTheAppStarts() {
        byte[] otherYear = new byte[9];
        Arrays.fill(otherYear, (byte) 1);
        core.params.put(0x33, otherYear);
        String DID = paired();
        new AutoScan_21(true, DID, "Sync_Only");    // the lock's DST is read back
        idle();

        RuntimeEnvironment.getApplication().onCreate();
        new AutoScan_21(true, DID, "Sync_Only");
        idle();

        assertArrayEquals(new time_zone_scan().ThisYearDST(""), core.params.get(0x33));
    }

    @Test
    public void aLockAnsweringWithAnErrorStatusShowsIt() {
        paired();
        core.failNext(0x02, 0x02, 0x06);   // no permission to unlock now

        unlockFromItsPage();

        assertEquals(0, core.unlockCount);
        assertEquals(fa.getString(R.string.unlockui_not_unlocked, "NoPermission"), unlockResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(fa.getString(R.string.Tran_operation_issue_title), dialogTitle());
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    @Test
    public void aLocksPageListsItsClientsAndOpensOne() {
        pairedWithBob();

        ListView list = (ListView) fa.findViewById(R.id.lv_client);
        assertEquals(2, list.getCount());
        assertEquals(Infos.singleton().getUserName(), ((HashMap<?, ?>) list.getItemAtPosition(0)).get("name"));
        openClient("Bob");
        assertEquals("Bob", ((TextView) fa.findViewById(R.id.titleText)).getText().toString());
        assertEquals(fa.getString(R.string.ClientPhone), ((TextView) fa.findViewById(R.id.tv_client_type)).getText().toString());
        assertEquals(View.GONE, fa.findViewById(R.id.btn_client_rename).getVisibility());
    }

    /** name typed in the rename box of the client page open, and confirmed. */
    private void rename(String name) {
        fa.findViewById(R.id.btn_client_rename).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText(name);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(name, ((TextView) fa.findViewById(R.id.titleText)).getText().toString());
    }

    /** This phone's entry renamed on its page: the lock gets the name at its next BLE sync, and again at an NFC sync. */
    @Test
    public void aRenameReachesTheLockOverBleAndNfc() throws Exception {
        String DID = paired();
        openLockPage();
        openClient(Infos.singleton().getUserName());
        for (String name : new String[]{"Alicia", "Ali"}) {
            rename(name);
            if (name.equals("Alicia")) {
                sync(DID);
            } else {
                MyApp.NowState = "Sync";
                controller.newIntent(new NfcLock(core, new byte[]{1, 2, 3, 4, 5, 6}).tapIntent());
            }
            waitFor(() -> count("SELECT COUNT(*) FROM tbDeviceList WHERE UR_NM_Sync='1'") == 0 && !GlobalVar.BlockSync);
            assertTrue(new String(core.names.get(core.names.size() - 1)).contains(name));
        }
    }

    /**
     * A phone client added before the lock was ever opened: the page says to open it first and
     * adds none. Once it is opened, she is added (a TID marked for her), and this phone's rename
     * reaches the lock at its next sync.
     */
    @Test
    public void aPhoneClientWaitsForTheLocksFirstOpeningAndThenARenameReachesTheLock() throws Exception {
        String DID = paired();
        TestBackend.signUp(TestPhone.server(), "carol@example.com", null);
        fa.getSupportFragmentManager().popBackStackImmediate();
        addPhoneClient("carol@example.com");
        assertEquals(fa.getString(R.string.UI_OpenLockFirst), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, count("SELECT COUNT(*) FROM tbPRC_TID"));
        assertNull(fa.findViewById(R.id.tv_msg_access));
        openedOnce();
        fa.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        addPhoneClient("carol@example.com");
        assertNotNull(fa.findViewById(R.id.tv_msg_access));
        openLockPage();
        openClient(Infos.singleton().getUserName());
        rename("Alicia");

        sync(DID);
        assertTrue(new String(core.names.get(core.names.size() - 1)).contains("Alicia"));
    }

    /**
     * Bob's right edited from his page: daily 08:00 to 20:00 until 27 December. Save goes back to
     * his page; the cloud holds the right, the lock gets it, repeat and all, at its next sync, and
     * it reopens with its repeat and last day.
     */
    @Test
    public void anEditedDailyRightReachesTheCloudAndTheLockAndReopens() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            String DID = pairedWithBob();
            BackendServer server = cloudKnowsBob(DID);
            openClient("Bob");
            fa.findViewById(R.id.btn_client_right).performClick();
            idle();
            fa.findViewById(R.id.mode_duration).performClick();
            fa.findViewById(R.id.repeat_header).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            fa.findViewById(R.id.until_header).performClick();
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
            find(dlg.getWindow().getDecorView(), DatePicker.class).updateDate(year, Calendar.DECEMBER, 27);
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            fa.findViewById(R.id.rightMenuBtn).performClick();

            waitFor(() -> server.backend().client(DID, BOB).getAsJsonObject("access_right").toString().contains("\"end\":\"" + year + "_12_27_20_0\""));
            waitFor(() -> "Bob".equals(text(R.id.titleText)));
            sync(DID);
            AccessData right = AccessRight.ToAccessData(core.client(BOB).right);
            assertEquals(12 * 60, right.Duration);
            assertEquals(0xFE, right.WeekMark);

            fa.findViewById(R.id.btn_client_right).performClick();
            idle();
            assertTrue(((RadioButton) fa.findViewById(R.id.mode_duration)).isChecked());
            assertEquals(fa.getString(R.string.repeat_daily), ((TextView) fa.findViewById(R.id.repeat_text)).getText().toString());
            assertEquals(year + "/12/27", ((TextView) fa.findViewById(R.id.until_text)).getText().toString());
            // back on his page, which tells the right with its repeat and last day
            fa.getSupportFragmentManager().popBackStackImmediate();
            assertTrue(text(R.id.tv_client_right).endsWith(" 20:00, Daily, Until " + year + "/12/27"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void suspendingAndResumingAClientReachTheCloudAndTheLock() throws Exception {
        String DID = pairedWithBob();
        BackendServer server = cloudKnowsBob(DID);
        openClient("Bob");
        for (boolean suspend : new boolean[]{true, false}) {
            fa.findViewById(R.id.btn_client_suspend).performClick();
            waitFor(() -> server.backend().client(DID, BOB).get("is_suspended").getAsBoolean() == suspend);
            sync(DID);
            assertEquals(suspend, core.client(BOB).suspended);
        }
    }

    @Test
    public void aDeletedClientIsRemovedFromTheLockAtItsNextSync() {
        String DID = pairedWithBob();
        openClient("Bob");
        fa.findViewById(R.id.btn_client_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((ListView) fa.findViewById(R.id.lv_client)).getCount());

        sync(DID);
        assertNull(core.client(BOB));
        assertFalse(core.users.containsKey(BOB.toUpperCase()));
    }

    @Test
    public void cancellingClearsTheSession() {
        String DID = paired();
        lock.silent = true;
        GlobalVar.OpenLock_DID = DID;
        PureControl.getInstance(fa).OnLargeClick(null);
        idle();
        assertEquals("Auth", GlobalVar.ActMode);
        assertFalse(GlobalVar.BLE_DisConnected);

        a_CustomDialog dlg = new a_CustomDialog(fa);
        dlg.show();
        dlg.negativeBtn.performClick();
        idle();

        assertEquals("", GlobalVar.ActMode);
        assertFalse(GlobalVar.goFlow);
        assertNull(GlobalVar.Get_byte);
        assertTrue(GlobalVar.BLE_DisConnected);
        assertNull(lock.gatt);
    }

    /** From the lock's page, Wi-Fi pairing runs its session: the page says the lock is pairing, then, 3 minutes on, that it timed out. */
    @Test
    public void wifiPairingFromTheLocksPageShowsPairingThenTimedOut() {
        paired();
        openLockPage();

        click(R.id.btn_gw_pair);

        assertTrue(core.received.contains("0702"));   // the session's sync ran to its end
        assertTrue(GlobalVar.BLE_DisConnected);
        assertEquals(fa.getString(R.string.pages_gw_pairing), text(R.id.tv_gw_pair));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3));
        assertEquals(fa.getString(R.string.pages_gw_timeout), text(R.id.tv_gw_pair));
    }

    /**
     * Two locks, each bound to a gateway of its own in the cloud backup that a fresh install's
     * sign-in restores: "Add to the gateway" on the first puts its add (02) on its gateway, and
     * the state shows under the row, not on the second lock's page.
     */
    @Test
    public void addingToARestoredGatewayReachesItAndShowsOnlyOnItsLocksPage() {
        String DID = paired();
        LockCore core2 = new LockCore("0103", "rs5678");
        core2.pairingMode = true;
        new BleLock(core2, "AA:BB:CC:DD:EE:03").advertise();
        addLock("rs5678", "Back door");
        String email = Infos.singleton().getEmail();
        TestPhone.pendingRequestPass();
        String[] DIDs = {DID, core2.didHex()};
        for (int i = 0; i < 2; i++) {     // gateway 0a0bc0d<i>, its key (any 16 bytes) the lock's DID
            TestPhone.server().backend().handle("POST", "/api/backup/wifigateway/", Infos.singleton().getToken(), "{device_id:'0a0bc0d" + i + "',FID_MAC_Key:'" + DIDs[i] + "'}");
            TestPhone.server().backend().handle("POST", "/api/backup/wifiinfo/", Infos.singleton().getToken(), "{gateway_id:'0a0bc0d" + i + "',auto_DID:'" + DIDs[i] + "',status:2}");
        }
        TestPhone.freshInstall();
        fa = Robolectric.setupActivity(QuaretorMain_1.class);
        TestPhone.signIn(fa, email);
        WifiGateway gateway = TestPhone.server().backend().wifi();
        gateway.addGateway("0a0bc0d0", String_Byte.HextoByteArray(DID));
        openLockPage("Front door");

        click(R.id.btn_gw_add);
        Robolectric.buildIntentService(EventPollingService.class, new Intent()).create().handleIntent();
        assertEquals(0x02, gateway.received.get(gateway.received.size() - 1).code);
        assertEquals(fa.getString(R.string.pages_gw_adding), text(R.id.tv_gw_add));
        fa.getSupportFragmentManager().popBackStackImmediate();
        openLockPage("Back door");
        assertEquals(View.GONE, fa.findViewById(R.id.tv_gw_add).getVisibility());
    }

    /**
     * The lock (its relock delay read at a sync) behind gateway GW01: the internet test sends the
     * lock its parameters, then its command through the gateway, whose answer the polling service
     * reads back; reading the result runs its own session and the page shows it. On a phone-sized
     * screen the page opened again starts at its top, and a new test's state is in view at once.
     */
    @Test
    @Config(qualifiers = "w320dp-h640dp")
    public void theInternetTestGoesThroughTheGatewayAndItsResultIsRead() {
        core.params.put(0x0A, new byte[]{5});
        String DID = paired();
        sync(DID);
        ContentValues cv = new ContentValues();
        cv.put("GatewayID", "GW01");
        cv.put("DID_Str", DID);
        cv.put("APP_MAC_Key", new byte[16]);
        API_DBHelper.getInstance(MyApp.mContext).getWritableDatabase().insert("tbGatewayList", null, cv);
        WifiGateway gateway = TestPhone.server().backend().wifi();
        gateway.addLock(DID, core.didFidKey);
        openLockPage();

        click(R.id.btn_gw_diagnose);
        assertEquals(fa.getString(R.string.pages_gw_diagnosing), text(R.id.tv_gw_diagnose));
        for (int i = 0; i < 2; i++)     // sent and answered, then the answer read back
            Robolectric.buildIntentService(EventPollingService.class, new Intent()).create().handleIntent();

        assertEquals(0x1D, gateway.received.get(gateway.received.size() - 1).code);
        assertEquals(1, count("SELECT COUNT(*) FROM tbWifi_Request WHERE DID_Str=? AND CommCode='1d' AND Flag='3'", DID));
        click(R.id.btn_gw_read);
        assertEquals(fa.getString(R.string.pages_gw_diagnosed), text(R.id.tv_gw_diagnose));
        openLockPage();
        ScrollView page = (ScrollView) fa.findViewById(R.id.btn_unlock).getParent().getParent();
        assertEquals(0, page.getScrollY());
        click(R.id.btn_gw_diagnose);
        Rect line = new Rect();
        page.offsetDescendantRectToMyCoords(fa.findViewById(R.id.tv_gw_diagnose), line);
        assertTrue(line.top + fa.findViewById(R.id.tv_gw_diagnose).getHeight() <= page.getScrollY() + page.getHeight());
    }

    /** Auto-unlock chosen on the lock's page: 0 off, 1 touch, 2 place. */
    private void autoUnlock(int which) {
        openLockPage();
        click(R.id.ll_param_auto);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    /** The phone's location fix at latitude lat (0.001 is about 110 m). */
    private static void fix(double lat) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) MyApp.mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
    }

    /** n rounds of touch auto-unlock's scan. */
    private static void rounds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(n * (AutoScan_21.SCAN_PERIOD + 1000)));
        idle();
    }

    @Test
    public void touchUnlocksOnceAsThePhoneComesNearAndNotBeyondItsRssiLimit() {
        paired();
        autoUnlock(1);
        assertEquals(fa.getString(R.string.pages_auto_touch), text(R.id.tv_param_auto));
        lock.rssi = -90;
        lock.advertise();
        rounds(2);
        assertEquals(0, core.unlockCount);

        lock.rssi = -50;
        lock.advertise();
        rounds(4);
        assertEquals(1, core.unlockCount);
    }

    @Test
    public void placeUnlocksOnceWhenAFixComesWithinItsRadius() {
        paired();
        fix(25.0);
        autoUnlock(2);
        fix(25.01);
        assertEquals(0, core.unlockCount);

        fix(25.0003);
        fix(25.0002);
        assertEquals(1, core.unlockCount);
    }

    @Test
    public void switchingAutoUnlockOffStopsTouchAndPlace() {
        paired();
        fix(25.0);
        autoUnlock(2);
        fix(25.01);
        autoUnlock(0);
        fix(25.0);
        autoUnlock(1);
        autoUnlock(0);
        rounds(2);
        assertEquals(0, core.unlockCount);
        assertEquals(fa.getString(R.string.pages_auto_off), text(R.id.tv_param_auto));
    }

    @Test
    public void aFreshInstallsSignInBringsPlaceAutoUnlockBack() {
        paired();
        fix(25.0);
        autoUnlock(2);
        fix(25.01);
        String email = Infos.singleton().getEmail();
        TestPhone.pendingRequestPass();
        TestPhone.freshInstall();
        fa = Robolectric.setupActivity(QuaretorMain_1.class);
        TestPhone.signIn(fa, email);
        openLockPage();
        assertEquals(fa.getString(R.string.pages_auto_place), text(R.id.tv_param_auto));

        fix(25.0);
        assertEquals(1, core.unlockCount);
    }
}
