/*
 * Drives Wifi_Sync end to end against a local BackendServer from TestBackend.start and its
 * WifiGateway. Each test has Wifi_Sync queue rows in tbWifi_Request, then runs
 * EventPollingService, which sends the queued frames and polls the answers, and finally reads each
 * row's Flag by CommCode. Setup signs the phone in, stores one lock (admin, serial 0000) and
 * registers that lock with the gateway under KEY. behindGateway adds the gateway route that both
 * the app and the gateway need. The tests expect Flag 3 once a command's answer has been read
 * back, and 1 for a request that was never sent.
 */
package quaretor.wifi.comm.wifi_prepare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.TestPhone;
import com.melrato.quaretor.showMsg.MyHandler;
import com.melrato.keybutler.ota.api.TestBackend;

import general.ssl.nfc.Call_SSL;

import java.util.Arrays;

import nfc.api.API_DBHelper;
import nfc.api.general_fun.String_Byte;
import nfc.ndk.fun.NDKactivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;
import standin.backend.WifiGateway;

@RunWith(RobolectricTestRunner.class)
public class WifiSyncTest {
    private static final String DID = "0a1b2c3d4e5f60718293a4b5c6d7e8f9";
    /**
     * The key the gateway's copy of the lock is registered with in setup, and the key the command
     * frames decrypt with. aCommandTheLockCannotReadIsHeldNotDone re-registers the lock under
     * GW_KEY to break this match.
     */
    private static final byte[] KEY = String_Byte.HextoByteArray("00112233445566778899aabbccddeeff");
    private static final byte[] GW_KEY = String_Byte.HextoByteArray("ffeeddccbbaa99887766554433221100");
    private BackendServer server;
    private WifiGateway gateway;
    private Application app;
    private Infos infos;

    /** Signed in on the stand-in backend, with one lock (admin, SN 0000) that the app holds the key of. */
    @Before
    public void signedInWithALock() throws Exception {
        server = TestBackend.start();
        gateway = server.backend().wifi();
        app = RuntimeEnvironment.getApplication();
        infos = Infos.singleton(app);
        TestPhone.ready(server);

        byte[] random = new byte[16];
        // The device row keeps random and KEY encrypted under the first 16 bytes of
        // Call_SSL.GetSID(MyApp.simNum, random). The frames checked below are encrypted with KEY
        // itself.
        byte[] wrapped = NDKactivity.CallAesEncrypt(KEY, Arrays.copyOf(Call_SSL.GetSID(MyApp.simNum, random), 16));
        infos.appendDeviceList("Lock", "", "", "", String_Byte.HextoByteArray(DID), new byte[]{0, 0}, random, wrapped,
                "", "", "", "", "", "", "0", "", "", "", "", "", "", "", "", "", "", 0, infos.getFid(), "", "", "", "", "", "", "",
                0, "mime", "1", 0, "", null, "", "", "1", "", "", "", "", 0, "1", "tbDeviceList");
        gateway.addLock(DID, KEY);
    }

    @After
    public void stopServer() throws Exception {
        // Runs after every test, so each @Before starts a fresh server and gateway.
        server.stop();
    }

    /** The lock sits behind gateway GW01, whose key the app and the gateway hold. */
    private void behindGateway() {
        ContentValues cv = new ContentValues();
        cv.put("GatewayID", "GW01");
        cv.put("DID_Str", DID);
        cv.put("APP_MAC_Key", GW_KEY);
        // Inserted straight through API_DBHelper into tbGatewayList.
        // aLockWithoutGatewayOrWifiKeepsItsParametersForBle runs without this row and expects
        // nothing to be queued.
        API_DBHelper.getInstance(app).getWritableDatabase().insert("tbGatewayList", null, cv);
        gateway.addGateway("GW01", GW_KEY);
    }

    /** The polling service as the Wi-Fi command started it: it sends the queue and polls the answers. */
    private void runPollingService() {
        // Takes the next service intent the app started. A bare Intent is used when there is none,
        // such as on a second run, so the service still handles one intent synchronously.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(EventPollingService.class, started != null ? started : new Intent()).create().handleIntent();
    }

    private String flag(String code) {
        // The Flag of the first row with that CommCode, or null when no row has it.
        Cursor c = infos.W_db_Open("Run", "select Flag from tbWifi_Request where CommCode= ?", new String[]{code}, app, true, null, "");
        String flag = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return flag;
    }

    private static byte[] decrypt(byte[] frame, byte[] key) {
        // The first 20 bytes of a frame stay in clear; this is where the command code sits at
        // offset 13. Only the rest is AES-encrypted.
        return NDKactivity.CallAesDecrypt(key, Arrays.copyOfRange(frame, 20, frame.length));
    }

    private static void assertCrc(byte[] plain) {
        // The last two plaintext bytes must equal CallCRC over all the bytes before them.
        int n = plain.length - 2;
        assertArrayEquals(NDKactivity.CallCRC(Arrays.copyOf(plain, n)), Arrays.copyOfRange(plain, n, plain.length));
    }

    @Test
    public void syncParamReachesTheLockAndOnlyItsAnswerMarksItDone() {
        behindGateway();
        // a pending row without data, ahead of the one to send
        infos.W_db_Open("Create", "insert into tbModalParam (DID_Str, ParamID, ParamID_Str, ParamSync) values (?, x'0b', '0b', '1')",
                new String[]{DID}, app, false, null, "");
        // Both rows are pending (ParamSync 1), but only 0x0a has a value. The assertions below
        // expect only 0x0a to be packed.
        infos.W_db_Open("Create", "insert into tbModalParam (DID_Str, ParamID, ParamID_Str, ParamSync, Value, Value_Str) values (?, x'0a', '0a', '1', x'05', '05')",
                new String[]{DID}, app, false, null, "");
        // another lock's request, held (not paired)
        infos.append_tbWifi_Request("99887766", "", 1, "1d", 0, 1, 0, new byte[20], "1", "", "", null, 0, 0, "tbWifi_Request");

        new Wifi_Sync().Wifi_SyncParam(DID, "", MyApp.mContext);

        Cursor c = infos.W_db_Open("Run", "select CredentialData from tbWifi_Request where DID_Str= ?", new String[]{DID}, app, true, null, "");
        assertTrue(c.moveToFirst());
        byte[] frame = c.getBlob(0);
        c.close();
        // One row is queued for the lock, and its clear header carries code 0x0D.
        assertEquals(0x0D, frame[13]);
        byte[] plain = decrypt(frame, KEY);
        // Bytes 13–16 must be 1, 0x0a, 1, 5: the valueless 0x0b row adds nothing to the frame.
        assertArrayEquals(new byte[]{1, 0x0a, 1, 5}, Arrays.copyOfRange(plain, 13, 17));
        assertCrc(plain);

        runPollingService();    // sent, answered, answer polled
        // After one run the gateway already holds value 5 for parameter 0x0a of the lock.
        assertArrayEquals(new byte[]{5}, gateway.param(DID, 0x0a));
        runPollingService();    // answer read back
        assertEquals("3", flag("0d"));
        // A single received command shows the second run read the answer instead of resending the
        // frame.
        assertEquals(1, gateway.received.size());    // not sent again
        assertEquals("1", flag("1d"));
    }

    @Test
    public void suspendAndTestInternetTakeTheSameRoad() {
        behindGateway();
        String fid = "f1f2f3f4f5f6f7f8f9fafbfcfdfeff00";

        new Wifi_Sync().Wifi_ClientSuspend(DID, fid, app, "1");
        new Wifi_Sync().Wifi_TEST_INTERNET(DID, "", null, app);
        runPollingService();
        runPollingService();

        // Two service runs finish both commands, which reach the gateway in the order they were
        // queued.
        assertEquals("3", flag("1a"));
        assertEquals("3", flag("1d"));
        WifiGateway.Command suspend = gateway.received.get(0);
        assertEquals(0x1A, suspend.code);
        // Plaintext bytes 13–28 carry the client FID, and byte 29 carries the "1" argument.
        assertEquals(fid, String_Byte.bytArrayToHex(Arrays.copyOfRange(suspend.plain, 13, 29)));
        assertEquals(1, suspend.plain[29]);
        assertEquals(0x1D, gateway.received.get(1).code);
    }

    @Test
    public void gatewayCommandWithoutGatewayKeyShowsMessage61AndQueuesNothing() {
        // No tbGatewayList row exists, so there is no gateway key to use.
        new Wifi_Sync().Wifi_AddLock_Gateway(DID, "", null, "GW09", app);

        // Message 61 must be queued on MyHandler, and tbWifi_Request must stay empty.
        assertTrue(MyHandler.getInstance().hasMessages(61));
        assertEquals(0, infos.W_db_Open("Run", "select * from tbWifi_Request", null, app, true, null, "").getCount());
    }

    @Test
    public void aLockWithoutGatewayOrWifiKeepsItsParametersForBle() {
        infos.W_db_Open("Create", "insert into tbModalParam (DID_Str, ParamID, ParamID_Str, ParamSync, Value) values (?, x'0a', '0a', '1', x'05')",
                new String[]{DID}, app, false, null, "");

        // Without behindGateway the lock has no route, so nothing is queued and ParamSync stays 1.
        new Wifi_Sync().Wifi_SyncParam(DID, "", app);

        assertEquals(0, infos.W_db_Open("Run", "select * from tbWifi_Request", null, app, true, null, "").getCount());
        Cursor c = infos.W_db_Open("Run", "select ParamSync from tbModalParam", null, app, true, null, "");
        c.moveToFirst();
        assertEquals("1", c.getString(0));
        c.close();
    }

    @Test
    public void aCommandTheLockCannotReadIsHeldNotDone() {
        behindGateway();
        // The gateway's lock now holds a different key from the app's, so the frame built with KEY
        // cannot be read there.
        gateway.addLock(DID, GW_KEY);     // the lock holds another key than the app

        new Wifi_Sync().Wifi_TEST_INTERNET(DID, "", null, app);
        runPollingService();
        runPollingService();

        // The request stays at Flag 1, and the test expects the gateway's received list to stay
        // empty.
        assertEquals("1", flag("1d"));
        assertTrue(gateway.received.isEmpty());
    }
}
