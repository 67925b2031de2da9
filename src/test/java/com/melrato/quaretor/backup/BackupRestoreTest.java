package com.melrato.quaretor.backup;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.ota.controller.RegisterValidateController_1;
import com.melrato.keybutler.ota.model.event.Event_NewFirmware;
import com.melrato.keybutler.ota.model.event.LocalEvent_DenounceLock;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.ota.api.TestBackend;
import com.melrato.quaretor.TestPhone;
import com.melrato.quaretor.tabpage.Fragment_Initial;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import nfc.api.general_fun.String_Byte;
import quaretor.wifi.comm.wifi_prepare.Wifi_Sync;
import nfc.api.AccessRight;
import standin.backend.Backend;
import standin.backend.BackendServer;
import standin.backend.WifiGateway;

/**
 * The Robolectric runner simulates the Android application, its main looper and its SQLite
 * databases, so the app's own storage code runs unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * The account signed up before each test and signed in again by the restore tests.
     */
    private static final String EMAIL = "dee@example.com";
    /**
     * In backupOnServer the admin row of this lock carries this account's FID, so the account owns
     * it. Its last hex digit also ends its MAC address in lock().
     */
    private static final String OWNED = "0a0b0000000000000000000000000001";
    /**
     * Here the admin row carries OTHER, and this account appears only as a client, with SN 0005.
     */
    private static final String VISITED = "0a0b0000000000000000000000000002";
    /**
     * FID of the second account, named Ann by the bpsaccount rows.
     */
    private static final String OTHER = "00112233445566778899aabbccddeeff";
    /**
     * Used as every DID_FID_Key, as the default dec_access_right, and as the gateway's
     * FID_MAC_Key.
     */
    private static final String KEY = "000102030405060708090a0b0c0d0e0f";
    /**
     * backupOnServer leaves this DID out. Tests add it either as a client row alone or as a lock
     * with its admin row.
     */
    private static final String CLOUD = "01010000000000000000000000000003";     // model 0101
    private static final String RESUMING = "01020000000000000000000000000004";  // model 0102: restore on update
    /**
     * Started anew for each test and stopped in stopServer, so no backup rows or uploads carry
     * over between tests.
     */
    private BackendServer server;
    private Application app;
    /**
     * The sign-up token, sent with every row() post and written into tbParam by the upload test.
     */
    private String token;
    /**
     * The FID the backend gave this account. Admin rows that carry it make the account the lock's
     * admin.
     */
    private String fid;

    @Before
    public void signedUp() throws Exception {
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        token = TestBackend.signUp(server, EMAIL, null).token;
        fid = server.backend().account(EMAIL).FID;
    }

    /**
     * Stops this test's backend so the next test starts from an empty one.
     */
    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Calls the backend's request handler directly, as a POST by this account to the backup
     * table's path. One call adds one row.
     */
    private void row(String table, String json) {
        server.backend().handle("POST", "/api/backup/" + table + "/", token, json);
    }

    /** Two locks (one owned with a client, one where this account is a client), a log and the settings. */
    private void backupOnServer() {
        // Both locks use the same field values from lock(); only DID and name differ.
        row("bpslock", lock(OWNED, "Front door"));
        row("bpslock", lock(VISITED, "Garage"));
        row("bpsadmin", "{auto_DID:'" + OWNED + "',auto_FID:'" + fid + "',DID_FID_Key:'" + KEY + "'}");
        row("bpsadmin", "{auto_DID:'" + VISITED + "',auto_FID:'" + OTHER + "',DID_FID_Key:'" + KEY + "'}");
        // Ann is a client of the owned lock, so the restore must turn her into a client row with
        // an access right.
        row("bpsclient", client(OWNED, OTHER, "0003"));
        row("bpsclient", client(VISITED, fid, "0005"));
        // The account row gives Ann's name. The restore tests expect it in tbClientList.UserName.
        row("bpsaccount", "{FID:'" + OTHER + "',email:'ann@example.com',name:'Ann',nick_name:'',type:0,code:''}");
        // The single log row of the owned lock. It is checked later in that lock's own tbLog_
        // table.
        row("bpslog", "{auto_DID:'" + OWNED + "',FID:'" + OTHER + "',event:1,time:'65000000',SN:'00000001',"
                + "adjust_flag:'',additional_data:'',initiator:''}");
        row("bpsparameter", "{is_lock_list_tutorial_showed:true,maker_channel_key:'k1'}");
    }

    /**
     * Builds a bpslock row in which only DID and name vary. The MAC address takes the DID's last
     * character: OWNED ends in 1, so it gets AA:BB:CC:DD:EE:01. keypad_illum_start 7 and
     * keypad_illum_end 22 are the hours the illumination test reads back.
     */
    private static String lock(String did, String name) {
        return "{DID:'" + did + "',name:'" + name + "',roll:3,country:'',create_date:1600000000,login_hash:'',"
                + "battery_status:3,firmware_version:'1.0',last_log_sn:'00000010',is_claimed:true,"
                + "mac_address:'AA:BB:CC:DD:EE:0" + did.charAt(31) + "',is_mute:true,netcode_mode:1,auto_locking_delay:5,"
                + "day_lock_out:'00',touch_ignore_prefix:'00',touch_random_digits:'00',code_free_mode:'',"
                + "keypad_illum:'proximity',keypad_illum_start:7,keypad_illum_end:22,dst_start_month:3,"
                + "dst_start_day:1,dst_end_month:10,dst_end_day:1}";
    }

    /**
     * Builds a bpsclient row with KEY as both key and decoded right. Tests change single fields
     * with String.replace on this text.
     */
    private static String client(String did, String fid, String sn) {
        return "{auto_DID:'" + did + "',auto_FID:'" + fid + "',DID_FID_SN:'" + sn + "',DID_FID_Key:'" + KEY
                + "',DID_TID_Key:'',dec_access_right:'" + KEY + "',enc_access_right:'',state:1,"
                + "create_date:1600000000,type:0}";
    }

    /**
     * Runs a query through the app's own database helper and returns the first column of the first
     * row. COUNT(*) always yields exactly one row, so moveToFirst has one to land on.
     */
    private int count(String sql, String... args) {
        Cursor c = Infos.singleton(app).W_db_Open("Run", sql, args, app, true, null, "");
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** What the service does with the intent PendingRequestService.start sent last. */
    private void handle() {
        // Takes the oldest service intent the application has started and not yet handled. Each
        // call uses up one, so every handle() needs its own PendingRequestService.start before it.
        Robolectric.buildIntentService(PendingRequestService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    /**
     * The first pass must upload both queued events. The second must upload only the event added
     * after it, not the two already sent.
     */
    @Test
    public void eventsAreUploadedAndASecondRunSendsOnlyTheNewOne() throws Exception {
        // Sets the login flag and this account's token in tbParam. The uploads checked below are
        // then expected under this account on the backend.
        ContentValues cv = new ContentValues();
        cv.put("IsLogin", "1");
        cv.put("Token", token);
        Infos.singleton(app).W_db_Open("Update", "", null, app, false, cv, "tbParam");
        VisibleEventKeeper.singleton(app).add(new LocalEvent_DenounceLock(app, OWNED, "Front door"));
        VisibleEventKeeper.singleton(app).add(new Event_NewFirmware(app, OWNED, "1.2", "fixes", "Front door"));
        PendingRequestService.start(app);

        handle();
        Backend.Account account = server.backend().account(EMAIL);
        // Two events give two uploads, one into each of the two backup tables.
        assertEquals(2, account.backupUploads.size());
        assertEquals(1, account.backup.get("bpsevent").size());
        assertEquals(1, account.backup.get("otaevent").size());

        LocalEvent_DenounceLock third = new LocalEvent_DenounceLock(app, VISITED, "Garage");
        VisibleEventKeeper.singleton(app).add(third);
        PendingRequestService.start(app);
        handle();
        // Only one more upload was made. Index 2 is therefore the newest one, and it must carry
        // the third event's id.
        assertEquals(3, account.backupUploads.size());
        JsonObject last = account.backupUploads.get(2).getAsJsonObject("data");
        assertEquals(third.id, last.get("id").getAsString());
        assertEquals(2, account.backup.get("bpsevent").size());
    }

    @Test
    public void signInRestoresLocksClientsRightsParametersAndLogs() {
        backupOnServer();

        // SignIn returns null on success. On failure it returns the error text, as the last test
        // shows.
        assertNull(RegisterValidateController_1.SignIn(app, EMAIL, "secret"));
        assertEquals(2, count("SELECT COUNT(*) FROM tbDeviceList"));
        assertEquals(3, count("SELECT COUNT(*) FROM tbClientList"));   // Ann, my owner row, me on the garage
        assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND FID_Str=? AND UserName='Ann'", OWNED, OTHER));
        assertTrue(count("SELECT COUNT(*) FROM tbAccessRight WHERE DID_Str=? AND FID_Str=?", OWNED, OTHER) > 0);
        assertTrue(count("SELECT COUNT(*) FROM tbModalParam WHERE DID_Str=?", OWNED) > 0);
        // Each lock gets its own log table named tbLog_ followed by its DID.
        assertEquals(1, count("SELECT COUNT(*) FROM tbLog_" + OWNED));
        assertEquals("1", Infos.singleton().getLogin());
        // Besides the database, the restore also fills the app's in-memory list of lock DIDs.
        List<String> locks = MyApp.LockMac.DID_Str;
        assertEquals(2, locks.size());
        assertTrue(locks.contains(OWNED) && locks.contains(VISITED));
    }

    @Test
    public void aClientRowOfALockWithoutItsAdminRecordLeavesTheRestOfTheRestoreStanding() {
        backupOnServer();
        // CLOUD has no bpslock or bpsadmin row here, so this client row has no lock or admin
        // record to attach to.
        row("bpsclient", client(CLOUD, OTHER, "0007"));

        assertNull(RegisterValidateController_1.SignIn(app, EMAIL, "secret"));
        assertEquals(2, count("SELECT COUNT(*) FROM tbDeviceList"));
        // The orphan client row is skipped. The two complete locks are still restored and SignIn
        // still succeeds.
        assertEquals(0, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=?", CLOUD));
    }

    @Test
    public void accountsWithoutANicknameComeBackWithTheirClientRowAndLog() {
        backupOnServer();
        // Bo gets a client row and an account row. Cy gets only an account row and a log entry.
        // Neither account row has nick_name.
        String bo = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0", cy = "c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0c0";
        row("bpsclient", client(OWNED, bo, "0004"));
        row("bpsaccount", "{FID:'" + bo + "',email:'bo@example.com',name:'Bo',type:0,code:''}");
        row("bpsaccount", "{FID:'" + cy + "',email:'cy@example.com',name:'Cy',type:0,code:''}");
        row("bpslog", "{auto_DID:'" + OWNED + "',FID:'" + cy + "',event:1,time:'65000001',SN:'00000002',"
                + "adjust_flag:'',additional_data:'',initiator:''}");

        assertNull(RegisterValidateController_1.SignIn(app, EMAIL, "secret"));
        // Bo's row is restored with an empty nickname.
        assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND FID_Str=? AND NickNM=''", OWNED, bo));
        // Cy's log entry is kept beside the one from backupOnServer, making 2.
        assertEquals(2, count("SELECT COUNT(*) FROM tbLog_" + OWNED));
    }

    /** The access-right page of the client FID of the lock DID, saved as it opens (all time). */
    private void saveRight(String did, String fid) throws Exception {
        AccessRight.temp_AccessData = null;     // no right left waiting by an earlier page
        QuaretorMain_1 fa = Robolectric.setupActivity(QuaretorMain_1.class);
        Bundle args = new Bundle();
        args.putInt("access_mode", 1);
        args.putString("DID", did);
        args.putString("FID_Str", fid);
        args.putString(MyApp.Command_OTA_IPA, "AR_Update");
        Fragment_Initial.Initial_FragParam(fa, new AccessRightActivity(), args, true, AccessRightActivity.TAG);
        // Runs the pending fragment transaction so the fragment's view exists for the lookup
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        fa.getSupportFragmentManager().findFragmentByTag(AccessRightActivity.TAG).getView().findViewById(R.id.rightMenuBtn).performClick();
        for (int i = 0; i < 100 && (server.backend().client(did, fid) == null
                || !server.backend().client(did, fid).has("access_right")); i++)
            Thread.sleep(50);
    }

    @Test
    public void aClientSavedToTheCloudComesBackOnTheNextSignInAndARestoredClientResumes() throws Exception {
        // Bob is signed up so that his FID exists on the backend before he is added as a client.
        String bob = TestBackend.signUp(server, "bob@example.com", null).uuid;
        for (String did : new String[]{CLOUD, RESUMING}) {
            row("bpslock", lock(did, "Door " + did.charAt(31)));
            row("bpsadmin", "{auto_DID:'" + did + "',auto_FID:'" + fid + "',DID_FID_Key:'" + KEY + "'}");
        }
        // Only RESUMING gets a backed-up client. CLOUD starts with none.
        row("bpsclient", client(RESUMING, OTHER, "0003"));
        row("bpsaccount", "{FID:'" + OTHER + "',email:'ann@example.com',name:'Ann',nick_name:'',type:0,code:''}");
        assertNull(RegisterValidateController_1.SignIn(app, EMAIL, "secret"));

        // the restored client is first resumed in the cloud, then its right goes there
        saveRight(RESUMING, OTHER);
        JsonObject ann = server.backend().client(RESUMING, OTHER);
        // The save left Ann's cloud record not suspended and gave it a right of mode 0.
        assertFalse(ann.get("is_suspended").getAsBoolean());
        assertEquals(0, ann.getAsJsonObject("access_right").get("mode").getAsInt());

        // a client of the lock that the cloud did not hold yet
        Infos.singleton(app).W_db_Open("Create", "insert into tbClientList (DID_Str, FID_Str, SN_Str, Email, IsCard) values (?, ?, '0004', 'bob@example.com', 'M')",
                new String[]{CLOUD, bob}, app, false, null, "");
        saveRight(CLOUD, bob);
        assertNull(RegisterValidateController_1.SignIn(app, EMAIL, "secret"));
        // Bob has no bpsaccount row, and his name comes back as his e-mail.
        assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND FID_Str=? AND UserName='bob@example.com'", CLOUD, bob));
        assertEquals(1, count("SELECT COUNT(*) FROM tbClientList WHERE DID_Str=? AND FID_Str=? AND UserName='Ann'", RESUMING, OTHER));
    }

    @Test
    public void signingInOnTheAccountPageRestoresTheAccountAndListsItsLocksAtHome() {
        backupOnServer();
        QuaretorMain_1 fa = Robolectric.setupActivity(QuaretorMain_1.class);

        TestPhone.signIn(fa, EMAIL);

        assertEquals("1", Infos.singleton().getLogin());
        assertEquals(fid, Infos.singleton().getFid());
        assertEquals(3, count("SELECT COUNT(*) FROM tbClientList"));
        // The home page's lock list shows one row per restored lock.
        assertEquals(2, ((ListView) fa.findViewById(R.id.lv_lock)).getAdapter().getCount());
    }

    /** Signed in on the account page, then the lock's row named lockName tapped, and its client's row named client, if any. */
    private QuaretorMain_1 open(String lockName, String client) {
        QuaretorMain_1 fa = Robolectric.setupActivity(QuaretorMain_1.class);
        TestPhone.signIn(fa, EMAIL);
        ListView list = (ListView) fa.findViewById(R.id.lv_lock);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().contains(lockName))
                shadowOf(list).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) fa.findViewById(R.id.lv_client);
        for (int i = 0; client != null && i < list.getCount(); i++)
            if (client.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("name")))
                shadowOf(list).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
        return fa;
    }

    @Test
    public void aRestoredCodeLockClientsPageAndPatternPageShowItsStoredRight() {
        String code = "02010000000000000000000000000005";    // model 0201: a code lock of 3 patterns
        row("bpslock", lock(code, "Side gate"));
        row("bpsadmin", "{auto_DID:'" + code + "',auto_FID:'" + fid + "',DID_FID_Key:'" + KEY + "'}");
        // a technician's right, pattern 1: Monday, 08 to 20 h
        row("bpsclient", client(code, OTHER, "0003").replace("dec_access_right:'" + KEY, "dec_access_right:'040814000000000000000000").replace("type:0", "type:2"));
        row("bpsaccount", "{FID:'" + OTHER + "',email:'ann@example.com',name:'Ann',nick_name:'',type:0,code:''}");

        QuaretorMain_1 fa = open("Side gate", "Ann");
        // The client page sums up the right as its type plus the day and hours.
        assertEquals(fa.getString(R.string.AR_Technician) + ", Mon 08:00-20:00", ((TextView) fa.findViewById(R.id.tv_client_right)).getText().toString());
        TestPhone.click(fa, R.id.btn_client_right);
        assertEquals(fa.getString(R.string.AR_Technician), ((TextView) fa.findViewById(R.id.tv_AR_Type)).getText().toString());
        assertEquals("1 " + fa.getString(R.string.Access_ActivateQty), ((TextView) fa.findViewById(R.id.tv_AR_pattern)).getText().toString());
        TestPhone.click(fa, R.id.rl_AccessPattern);
        // In the pattern page's list, the checkbox tagged day2 must be ticked.
        assertTrue(((CheckBox) fa.findViewById(R.id.code_pattern_list).findViewWithTag("day2")).isChecked());
    }

    @Test
    public void aClientDeletedOnItsPageStaysDeletedAfterAFreshInstallsRestore() {
        backupOnServer();
        QuaretorMain_1 fa = open("Front door", "Ann");
        fa.findViewById(R.id.btn_client_delete).performClick();
        // Confirms the deletion in the alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pending-request pass sends the deletion to the backend before the local data is
        // wiped.
        TestPhone.pendingRequestPass();
        TestPhone.freshInstall();

        open("Front door", null);
        // After the fresh install's restore, no client row for Ann exists on any lock.
        assertEquals(0, count("SELECT COUNT(*) FROM tbClientList WHERE FID_Str=?", OTHER));
    }

    @Test
    public void aRestoredLocksIlluminationPageShowsItsBackedUpHours() {
        backupOnServer();
        QuaretorMain_1 fa = open("Front door", null);
        fa.findViewById(R.id.ll_param_illuminate).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The hours are the keypad_illum_start and keypad_illum_end values from lock().
        assertEquals("7", ((TextView) fa.findViewById(R.id.tv_start_hr)).getText().toString());
        assertEquals("22", ((TextView) fa.findViewById(R.id.tv_end_hr)).getText().toString());
    }

    @Test
    public void aGatewayCommandReachesTheGatewayAfterARestore() {
        backupOnServer();
        // A gateway row, plus a wifiinfo row that links it to the owned lock.
        row("wifigateway", "{device_id:'0a0bc0de',mac_address:'AABBCCDDEEFF',model_name:'01',name:'Hall',code_version:'01',"
                + "firmware_version:'01',plan_id:'',enroll_token:'',ssid:'home',roll:0,FID_MAC_Key:'" + KEY + "'}");
        row("wifiinfo", "{gateway_id:'0a0bc0de',auto_DID:'" + OWNED + "',status:2,is_on:true}");
        assertNull(RegisterValidateController_1.SignIn(app, EMAIL, "secret"));
        // The restore writes the gateway link as parameter 3b with the single byte 01 for the
        // owned lock.
        assertEquals(1, count("SELECT COUNT(*) FROM tbModalParam WHERE DID_Str=? AND ParamID_Str='3b' AND Value=x'01'", OWNED));
        WifiGateway gateway = server.backend().wifi();
        gateway.addGateway("0a0bc0de", String_Byte.HextoByteArray(KEY));

        new Wifi_Sync().Wifi_AddLock_Gateway(OWNED, "", null, "0a0bc0de", app);
        // Runs the polling service from the intent the add-lock call started.
        Robolectric.buildIntentService(EventPollingService.class, shadowOf(app).getNextStartedService()).create().handleIntent();

        assertEquals(1, gateway.received.size());
        // Exactly one command reached the gateway, and its code is 0x02.
        assertEquals(0x02, gateway.received.get(0).code);
    }

    @Test
    public void restoringTwiceLeavesNoDuplicateRows() {
        backupOnServer();
        assertNull(RegisterValidateController_1.SignIn(app, EMAIL, "secret"));
        // A second restore over the already restored data must not add rows. Every count matches a
        // single restore.
        assertNull(RegisterValidateController_1.Restore(app));

        assertEquals(2, count("SELECT COUNT(*) FROM tbDeviceList"));
        assertEquals(3, count("SELECT COUNT(*) FROM tbClientList"));
        assertEquals(1, count("SELECT COUNT(*) FROM tbDeleteList"));
        assertEquals(1, count("SELECT COUNT(*) FROM tbLog"));
        assertEquals(1, count("SELECT COUNT(*) FROM tbLog_" + OWNED));
    }

    @Test
    public void aPageThatFailsStopsTheRestoreWithItsMessage() {
        backupOnServer();
        // The backend now fails any request for the bpslog table.
        server.backend().failingBackupTables.add("bpslog");

        assertEquals("SERVER_CRASHED: {\"detail\":\"Backup table bpslog is not available.\"}",
                RegisterValidateController_1.SignIn(app, EMAIL, "secret"));
        // The restore stops with the backend's message, and no lock rows are left in the local
        // table.
        assertEquals(0, count("SELECT COUNT(*) FROM tbDeviceList"));
    }
}
