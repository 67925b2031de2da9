/*
 * Tests the background services that talk to the cloud. Before each test it starts a test backend,
 * signs up an account, and writes that account's token with IsLogin "1" into tbParam, so the app
 * acts as signed in. AlarmReceiver's alarms must start all three services. Each service is also
 * built by Robolectric and its onHandleIntent is called directly, after a check that its
 * foreground notification uses an existing channel. Results are read from the app database through
 * Infos and from the backend's account state.
 */
package com.melrato.keybutler.ota.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateLock;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.receiver.AlarmReceiver;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.keybutler.ota.api.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.backend.Backend;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    /**
     * Prefix of the services' class names. It is stripped off to compare short names and is used
     * to skip intents for other packages.
     */
    private static final String PACKAGE = "com.melrato.keybutler.ota.service.";
    private BackendServer server;
    private Application app;
    private String token;

    @Before
    public void signedIn() throws Exception {
        server = TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        token = TestBackend.signUp(server, "dee@example.com", null).token;
        ContentValues cv = new ContentValues();
        cv.put("IsLogin", "1");
        cv.put("Token", token);
        // An Update with an empty where clause sets every tbParam row, as MainDatabaseTest shows.
        Infos.singleton(app).W_db_Open("Update", "", null, app, false, cv, "tbParam");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** The service's foreground notification has a channel that exists, as Android 8.1+ requires. */
    private void assertForegroundChannel(Service service) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fails if the service posted no foreground notification, or if no channel is registered
        // under that notification's channel id.
        assertNotNull(nm.getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()));
    }

    /** The intent of the service started last, or null. */
    private Intent started() {
        // Each call removes the next intent from Robolectric's queue of started services, so
        // repeated calls walk through them. It returns null once the queue is empty.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void eachAlarmStartsItsService() throws Exception {
        AlarmReceiver.schedulePollerAlarm(app);
        AlarmReceiver.scheduleRequestAlarm(app);
        AlarmReceiver.scheduleGeneralAlarm(app);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Each schedule call adds one alarm, so there are three in all.
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());

        // Delivers each alarm's saved pending intent to a new receiver, as if the alarm had fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms())
            new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());

        Set<String> services = new HashSet<>();
        // Tries up to 50 times and sleeps 20 ms when the queue is empty, so it waits about one
        // second at most before the set is compared.
        for (int i = 0; services.size() < 3 && i < 50; i++) {   // GeneralService starts from a thread
            Intent intent = started();
            if (intent == null)
                Thread.sleep(20);
            else if (intent.getComponent().getClassName().startsWith(PACKAGE))
                services.add(intent.getComponent().getClassName().substring(PACKAGE.length()));
        }
        assertEquals(new HashSet<>(Arrays.asList("EventPollingService", "PendingRequestService", "GeneralService")), services);
    }

    @Test
    public void queuedRequestReachesServerAndLeavesQueue() {
        PendingRequestMaker.singleton(app).put(new Request_UpdateLock(app, "0a0b", "Front door", "1.2"));
        // start records the service intent. The service is then built and run by hand on that same
        // intent.
        PendingRequestService.start(app);

        PendingRequestService service = Robolectric.buildService(PendingRequestService.class).create().get();
        assertForegroundChannel(service);
        service.onHandleIntent(started());

        // The lock's name reached the backend account, and the handler's queue is empty
        // afterwards.
        Backend.Account account = server.backend().account("dee@example.com");
        assertEquals("Front door", account.locks.get(0).get("name").getAsString());
        assertEquals(0, PendingRequestHandler.singleton(app).getRequestsCount());
    }

    @Test
    public void pollingStoresEventsAndUplinksThenGhostClearsLogin() {
        // Puts one event and one uplink on the server for this token before any polling.
        server.backend().handle("POST", "/api/event/", token,
                "{\"op\":\"CLIENT_ADDED\",\"DID\":\"0a0b\",\"lockName\":\"Front door\",\"message\":\"Ann joined\"}");
        server.backend().handle("POST", "/api/wifi/uplink/", token,
                "{\"DID\":\"0a0b\",\"data\":\"00000000000000000000000001030000002a\",\"gatewayID\":\"g1\"}");
        EventPollingService service = Robolectric.buildService(EventPollingService.class).create().get();
        assertForegroundChannel(service);
        // The event count is taken first so the check after polling is relative.
        int before = VisibleEventKeeper.singleton(app).getCountForAll();

        service.onHandleIntent(new Intent());
        // One poll stores the event, writes the uplink to tbWifi_Response with CommCode 03 and
        // LockSEQ 42, and leaves the server's uplink list empty.
        assertEquals(before + 1, VisibleEventKeeper.singleton(app).getCountForAll());
        Cursor c = Infos.singleton(app).W_db_Open("Run", "SELECT LockSEQ FROM tbWifi_Response WHERE DID_Str = ? AND CommCode = '03'",
                new String[]{"0a0b"}, app, true, null, "");
        assertTrue(c.moveToLast());
        assertEquals(42, c.getInt(0));
        c.close();
        assertEquals("[]", server.backend().handle("GET", "/api/wifi/uplink/", token, "").text());

        // After sign-out the token is refused, and the next poll sets the login flag to "0".
        SigningApi.signOut(token);
        service.onHandleIntent(new Intent());
        assertEquals("0", Infos.singleton(app).getLogin());
    }

    @Test
    public void generalServiceSyncsClientsWithTheCloud() {
        Infos infos = Infos.singleton(app);
        // A local lock and client row for FID f1 with an empty suspend flag. The server holds the
        // same client as suspended.
        infos.W_db_Open("Create", "insert into tbDeviceList (DID_Str, SN_Str) values (?, '0000')", new String[]{"0e0f"}, app, false, null, "");
        infos.W_db_Open("Create", "insert into tbClientList (DID_Str, FID_Str, SuspendFlag) values (?, ?, '')", new String[]{"0e0f", "f1"}, app, false, null, "");
        server.backend().handle("POST", "/api/backup/bpsclient/", token, "{\"auto_DID\":\"0e0f\",\"auto_FID\":\"f1\",\"is_suspended\":true}");

        GeneralService service = Robolectric.buildService(GeneralService.class).create().get();
        assertForegroundChannel(service);
        service.onHandleIntent(new Intent());

        // One run of the service brings the local suspend flag to "1".
        assertEquals("1", infos.getClientSuspend("0e0f", "f1"));
    }
}
