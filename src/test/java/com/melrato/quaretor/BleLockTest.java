package com.melrato.quaretor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.ota.api.TestBackend;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.showMsg.a_CustomDialog;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import nfc.api.AccessRight;
import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import standin.backend.BackendServer;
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
        fa.findViewById(R.id.btn_add_lock).performClick();
        idle();
        ((EditText) fa.findViewById(R.id.inputDIN)).setText(din);
        ((EditText) fa.findViewById(R.id.inputDeviceName)).setText(name);
        fa.findViewById(R.id.rightMenuBtn).performClick();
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
            if (name.equals(((HashMap<?, ?>) list.getItemAtPosition(i)).get("name")))
                shadowOf(list).performItemClick(i);
        idle();
    }

    /** This phone's account signed up on the stand-in backend, managed in the cloud, which already knows Bob as its client of DID. */
    private static void cloudAccount(BackendServer server, String DID) {
        String token = TestBackend.signUp(server, "alice@example.com", "0a").token;
        ContentValues cv = new ContentValues();
        cv.put("Token", token);
        cv.put("CloudCentric", "1");
        Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, cv, "tbParam");
        server.backend().handle("POST", "/api/client/v2/", token, "{\"DID\":\"" + DID + "\",\"FID\":\"" + BOB + "\",\"access_right\":{\"mode\":0}}");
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
        Infos.singleton().append_tbWifi_Request(DID, "00112233445566778899AABBCCDDEEFF", 0, "", 0, 0, 0, null, "0", "4711",
                "Guest", new byte[16], 0, 0, "tbWifi_Request");

        new AutoScan_21(true, DID, "Sync_Only");
        idle();

        assertEquals(1, core.passwords.size());
        assertEquals(1, count("SELECT COUNT(*) FROM tbWifi_Request WHERE DID_Str=? AND Flag='3'", DID));
        // the step waits for nothing more: the watchdog ends the session
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(PureControl.TIMEOUT + 1));
        assertTrue(GlobalVar.BLE_DisConnected);
    }

    @Test
    public void aQueuedKnownCardIsSentAndBecomesACardClient() {
        String DID = paired();
        String card = "0123456789abcdef0123456789abcdef";
        Infos.singleton().appendClientList(String_Byte.HextoByteArray(DID), "", new byte[]{0x10}, "Card", "", "", 0, "", "", "", "", "",
                String_Byte.HextoByteArray(card), card, "C", null, null, null, 0, 0, "KnownCard", "", "", "", 0, "", "", "", "tbClientList");
        AccessRight.InsertAccessDB(DID, card, new byte[]{0x10}, MyApp.mContext);

        new AutoScan_21(true, DID, "Sync_Only");
        idle();

        assertEquals(1, core.knownCards.size());
        assertEquals(0, count("SELECT COUNT(*) FROM tbClientList WHERE ClientStatus='KnownCard'"));
        assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND FID_Str=? AND IsCard='C'", DID, card));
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
        assertEquals("Alice", ((HashMap<?, ?>) list.getItemAtPosition(0)).get("name"));
        openClient("Bob");
        assertEquals("Bob", ((TextView) fa.findViewById(R.id.titleText)).getText().toString());
        assertEquals(fa.getString(R.string.ClientPhone), ((TextView) fa.findViewById(R.id.tv_client_type)).getText().toString());
        assertEquals(View.GONE, fa.findViewById(R.id.btn_client_rename).getVisibility());
    }

    /** This phone's entry renamed on its page: the lock gets the name at its next BLE sync, and again at an NFC sync. */
    @Test
    public void aRenameReachesTheLockOverBleAndNfc() throws Exception {
        String DID = paired();
        openLockPage();
        openClient("Alice");
        for (String name : new String[]{"Alicia", "Ali"}) {
            fa.findViewById(R.id.btn_client_rename).performClick();
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dlg).getView()).setText(name);
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(name, ((TextView) fa.findViewById(R.id.titleText)).getText().toString());
            if (name.equals("Alicia")) {
                sync(DID);
            } else {
                MyApp.NowState = "Sync";
                controller.newIntent(new NfcLock(core, new byte[]{1, 2, 3, 4, 5, 6}).tapIntent());
            }
            waitFor(() -> count("SELECT COUNT(*) FROM tbDeviceList WHERE UR_NM_Sync='1'") == 0);
            assertTrue(new String(core.names.get(core.names.size() - 1)).contains(name));
        }
    }

    /**
     * Bob's right edited from his page: daily 08:00 to 20:00 until 27 December. Save goes back to
     * his page; the cloud holds the right, the lock gets it, repeat and all, at its next sync, and
     * it reopens with its repeat and last day.
     */
    @Test
    public void anEditedDailyRightReachesTheCloudAndTheLockAndReopens() throws Exception {
        BackendServer server = TestBackend.start();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            String DID = pairedWithBob();
            cloudAccount(server, DID);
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
            assertEquals("Bob", ((TextView) fa.findViewById(R.id.titleText)).getText().toString());
            sync(DID);
            AccessData right = AccessRight.ToAccessData(core.client(BOB).right);
            assertEquals(12 * 60, right.Duration);
            assertEquals(0xFE, right.WeekMark);

            fa.findViewById(R.id.btn_client_right).performClick();
            idle();
            assertTrue(((RadioButton) fa.findViewById(R.id.mode_duration)).isChecked());
            assertEquals(fa.getString(R.string.repeat_daily), ((TextView) fa.findViewById(R.id.repeat_text)).getText().toString());
            assertEquals(year + "/12/27", ((TextView) fa.findViewById(R.id.until_text)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
            server.stop();
        }
    }

    @Test
    public void suspendingAndResumingAClientReachTheCloudAndTheLock() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            String DID = pairedWithBob();
            cloudAccount(server, DID);
            openClient("Bob");
            for (boolean suspend : new boolean[]{true, false}) {
                fa.findViewById(R.id.btn_client_suspend).performClick();
                waitFor(() -> server.backend().client(DID, BOB).get("is_suspended").getAsBoolean() == suspend);
                sync(DID);
                assertEquals(suspend, core.client(BOB).suspended);
            }
        } finally {
            server.stop();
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
}
