/*
 * Checks that a lock's client records on the backend and the local tables tbClientList and
 * tbAccessRight stay in step, and that a renamed lock's name reaches the backend. setUp starts a
 * backend, signs up and logs in the admin "me", stores an admin lock, and signs up bob, whose
 * backend FID becomes the client's id. cloudClient posts a client record into the admin's backup.
 * client() and rights() read the local rows back. Each test calls GetBPSClient_V2_Post with a
 * type, "conflict" or "update", and then checks the local rows or the reports the backend
 * received.
 */
package com.melrato.quaretor.cloud_centric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.nfc.tech.IsoDep;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.api.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowIsoDep;

import nfc.api.API_ClientUserNM_Sync;
import nfc.api.GlobalVar;
import nfc.ota.AddClientTest;
import standin.backend.BackendServer;

/**
 * The cloud side of a client (issue 9): a client the backend holds is stored locally, and a
 * renamed lock's name goes to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientCloudSyncTest {
    static final String LOCK = AddClientTest.LOCK;
    /**
     * A 16-byte access right in hex; the first test expects it stored as a blob that converts back
     * to this string.
     */
    static final String AR = "0102030405060708090a0b0c0d0e0f10";

    private Application app;
    private BackendServer server;
    /**
     * token belongs to the admin; bobFID is read from the backend's account record, so the client
     * is keyed by a real account.
     */
    private String token, bobFID;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestBackend.start();
        token = AddClientTest.signUp(server, "me@example.com");
        AddClientTest.login(token, "me@example.com");
        AddClientTest.putAdminLock(LOCK, "Front door");
        // Bob is only signed up and never logged in, so every call in the tests still acts as the
        // admin.
        AddClientTest.signUp(server, "bob@example.com");
        bobFID = server.backend().account("bob@example.com").FID;
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void cloudClient() {
        // Uses the admin's token; the first test expects the local row to carry SN "0005" and
        // status "1", which match DID_FID_SN and state here.
        server.backend().handle("POST", "/api/backup/bpsclient/", token, "{\"auto_DID\":\"" + LOCK + "\",\"auto_FID\":\"" + bobFID
                + "\",\"DID_FID_SN\":\"0005\",\"DID_FID_Key\":\"\",\"DID_TID_Key\":\"00112233445566778899aabbccddeeff\","
                + "\"dec_access_right\":\"" + AR + "\",\"state\":1,\"type\":0,\"is_suspended\":false,\"is_registered\":true}");
    }

    private String[] client() {
        Cursor c = Infos.singleton(app).W_db_Open("Run", "SELECT Email, UserName, SN_Str, ClientStatus FROM tbClientList where DID_Str= ? and FID_Str= ?",
                new String[]{LOCK, bobFID}, app, true, null, "");
        // Gives null when no row matches; the update and deletion tests assert exactly that.
        String[] row = c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
        c.close();
        return row;
    }

    private int rights() {
        Cursor c = Infos.singleton(app).W_db_Open("Run", "SELECT SN FROM tbAccessRight where DID_Str= ? and FID_Str= ?",
                new String[]{LOCK, bobFID}, app, true, null, "");
        // Counts the matching rows without moving the cursor.
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aClientTheBackendHoldsIsStoredWithItsRights() {
        cloudClient();
        // With "conflict", the backend's record is written into the local tables.
        API_GetBPSClient.GetBPSClient_V2_Post(LOCK, bobFID, "conflict");

        // Email and UserName both hold bob's email address.
        assertArrayEquals(new String[]{"bob@example.com", "bob@example.com", "0005", "1"}, client());
        Cursor c = Infos.singleton(app).W_db_Open("Run", "SELECT AccessData FROM tbAccessRight where DID_Str= ? and FID_Str= ?",
                new String[]{LOCK, bobFID}, app, true, null, "");
        assertTrue(c.moveToFirst());
        // The stored bytes are converted to hex and lowercased before being compared with AR.
        assertEquals(AR, nfc.api.general_fun.String_Byte.bytArrayToHex(c.getBlob(0)).toLowerCase());
        c.close();
    }

    @Test
    public void anUpdateIsOnlyReportedSeen() throws Exception {
        cloudClient();
        // Records a modification time for this client's dec_access_right property, which the
        // report must echo.
        server.backend().handle("POST", "/api/backup/bpspropertyinfo/", token, "{\"instance_id\":\"" + LOCK + "\",\"instance_id_2\":\"" + bobFID
                + "\",\"property_name\":\"dec_access_right\",\"modified_in_millis\":1700000000000}");
        API_GetBPSClient.GetBPSClient_V2_Post(LOCK, bobFID, "update");

        // With "update", nothing is stored locally.
        assertNull(client());
        // The report reaches the backend asynchronously, so this polls up to 250 times at 20 ms
        // intervals, about 5 s.
        for (int i = 0; i < 250 && server.backend().account("me@example.com").clientReports.isEmpty(); i++)
            Thread.sleep(20);
        assertEquals("update", server.backend().account("me@example.com").clientReports.get(0).get("type").getAsString());
        assertEquals(1700000000000L, server.backend().account("me@example.com").clientReports.get(0).get("modified_in_millis").getAsLong());
    }

    @Test
    public void aClientTheBackendNoLongerHoldsIsDeleted() {
        cloudClient();
        API_GetBPSClient.GetBPSClient_V2_Post(LOCK, bobFID, "conflict");
        // Empties the admin's bpsclient backup, so the backend no longer holds the client that was
        // just stored.
        server.backend().account("me@example.com").backup.get("bpsclient").clear();

        API_GetBPSClient.GetBPSClient_V2_Post(LOCK, bobFID, "conflict");
        // The second call removes both the client row and its access rights.
        assertNull(client());
        assertEquals(0, rights());
    }

    @Test
    public void aRenamedLockSendsItsNewName() {
        IsoDep lock = ShadowIsoDep.newInstance();
        ((ShadowIsoDep) shadowOf(lock)).setTransceiveResponse(new byte[]{(byte) 0x90, 0x00});
        GlobalVar.myCard = lock;
        GlobalVar.ErrorStatus = "";
        Infos.singleton(app).W_db_Open("Create", "update tbDeviceList set LockNM_Sync='1' where DID_Str=?", new String[]{LOCK}, app, false, null, "");

        assertTrue(API_ClientUserNM_Sync.Admin_ChangeLockNM("Garage".getBytes(), LOCK, app));
        // The backend gets the new name only once the YOUNG pending requests are handled, so this
        // has to run before the name is checked.
        PendingRequestHandler.singleton(app).handle(Generation.YOUNG);

        assertEquals("Garage", server.backend().account("me@example.com").locks.get(0).get("name").getAsString());
        assertEquals("LockNM_OK", GlobalVar.ErrorStatus);
        // After the rename, Check_Status gives an empty string for this lock.
        assertEquals("", nfc.api.API_DB_Check_Write.Check_Status(nfc.api.general_fun.String_Byte.HextoByteArray(LOCK), app));
    }
}
