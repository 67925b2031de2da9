/*
 * Tests the event list page opened from the main activity's events button. Events come from
 * EventPollingService polling the test backend, or from local events such as
 * LocalEvent_GPS_Unlock. The page lists them newest first, opens a briefing on a tap, marks or
 * deletes all after a confirm box, and swaps the list for an empty text. Controllers.eventList is
 * cleared before each test, and the main looper is drained after each action so the refreshes and
 * dialogs take effect.
 */
package com.melrato.keybutler.ota.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.event.LocalEvent_GPS_Unlock;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.quaretor.tabpage.QuaretorMain_1Test;
import com.melrato.keybutler.ota.api.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import nfc.api.notification.NotificationMM;
import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {
    private Application app;
    private QuaretorMain_1 fa;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Controllers.eventList = null;   // a page of an earlier test
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start activity, then its header button. */
    private ListView openList() {
        // Each call starts a fresh main activity, and fa then refers to the one whose views the
        // test checks.
        fa = Robolectric.setupActivity(QuaretorMain_1.class);
        fa.findViewById(R.id.btn_events).performClick();
        idle();
        return (ListView) fa.findViewById(R.id.dataList);
    }

    private static String row(ListView list, int position, int id) {
        // Builds the row view from the adapter directly, so its text can be read whether or not
        // the row has been laid out.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void login(String token) {
        ContentValues cv = new ContentValues();
        cv.put("IsLogin", "1");
        cv.put("Token", token);
        // Writes the same session row as CloudApiTest.logIn.
        Infos.singleton(app).W_db_Open("Update", "", null, app, false, cv, "tbParam");
    }

    /** The box shows the question; its confirm button is pressed. */
    private void confirm(int title) {
        // Takes the most recent dialog, checks its title, then confirms with its positive button.
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertEquals(fa.getString(title), ((TextView) dlg.findViewById(R.id.titleText)).getText().toString());
        dlg.findViewById(R.id.positiveBtn).performClick();
        idle();
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void polledEventsShowNewestFirst() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            String token = TestBackend.signUp(server, "dee@example.com", null).token;
            login(token);
            // Two CLIENT_ADDED events with times 1000 and 2000; the list must put the 2000 one,
            // Front door, first.
            server.backend().handle("POST", "/api/event/", token, "{\"op\":\"CLIENT_ADDED\",\"DID\":\"0a0b\",\"lockName\":\"Back door\",\"time\":1000}");
            server.backend().handle("POST", "/api/event/", token, "{\"op\":\"CLIENT_ADDED\",\"DID\":\"0a0c\",\"lockName\":\"Front door\",\"time\":2000}");

            // Runs the polling service synchronously; the server is stopped in finally before the
            // list opens, so the list shows what the poll saved locally.
            Robolectric.buildIntentService(EventPollingService.class, new Intent()).create().handleIntent();
        } finally {
            server.stop();
        }
        ListView list = openList();

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Front door", row(list, 0, R.id.eventLockName));
        assertEquals("Back door", row(list, 1, R.id.eventLockName));
    }

    @Test
    public void tappingAnEventOpensItsBriefing() {
        new LocalEvent_GPS_Unlock(app, "0a0b", "Front door").saveAndRefreshUI();
        ListView list = openList();

        shadowOf(list).performItemClick(0);
        idle();

        View page = fa.getSupportFragmentManager().findFragmentByTag("a_BriefingActivityFragment").getView();
        assertEquals("Front door", ((TextView) page.findViewById(R.id.briefLockName)).getText().toString());
        assertEquals(fa.getString(R.string.event_gps_unlock), ((TextView) page.findViewById(R.id.briefText)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.briefing_head).getVisibility());
    }

    @Test
    public void markAllAsksThenMarksReadAndClearsNotifications() {
        new LocalEvent_GPS_Unlock(app, "0a0b", "Front door").saveAndRefreshUI();
        new LocalEvent_GPS_Unlock(app, "0a0c", "Back door").saveAndRefreshUI();
        openList();
        // Each saved event posts its own notification, hence 2.
        assertEquals(2, notifications());

        fa.findViewById(R.id.markAllText).performClick();
        confirm(R.string.mark_all);

        // Marking all keeps both events, leaves none unread and cancels the notifications.
        assertEquals(0, VisibleEventKeeper.singleton(app).getCountForUnread());
        assertEquals(2, VisibleEventKeeper.singleton(app).getCountForAll());
        assertEquals(0, notifications());
    }

    @Test
    public void deleteAllAsksThenEmptiesTheListAndShowsTheEmptyText() {
        new LocalEvent_GPS_Unlock(app, "0a0b", "Front door").saveAndRefreshUI();
        ListView list = openList();
        assertEquals(View.GONE, fa.findViewById(R.id.displayText).getVisibility());

        fa.findViewById(R.id.DelAllBtn).performClick();
        confirm(R.string.del_all_event);

        list = (ListView) fa.findViewById(R.id.dataList);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, fa.findViewById(R.id.displayText).getVisibility());
    }

    @Test
    public void theEmptyTextGoesWhenAnEventArrives() {
        openList();
        assertEquals(View.VISIBLE, fa.findViewById(R.id.displayText).getVisibility());

        new LocalEvent_GPS_Unlock(app, "0a0b", "Front door").saveAndRefreshUI();
        idle();

        assertEquals(View.GONE, fa.findViewById(R.id.displayText).getVisibility());
        assertEquals(View.VISIBLE, fa.findViewById(R.id.dataList).getVisibility());
    }

    @Test
    public void pullToRefreshPollsAgain() throws Exception {
        login("t");
        openList();
        while (shadowOf(app).getNextStartedService() != null) ;

        SwipeRefreshLayout layout = (SwipeRefreshLayout) fa.findViewById(R.id.SwipeLayoutList);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, as a pull gesture would.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EventPollingService.class.getName(), started.getComponent().getClassName());
        // The refresh indicator must be off once the poll has been started.
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void localAutoUnlockPostsANotificationAndLandsInTheList() throws Exception {
        // Adds a lock named Front door under DID 0a0b with QuaretorMain_1Test's helper.
        QuaretorMain_1Test.putLock("0a0b", "Front door");
        ListView list = openList();

        NotificationMM.NotificationShow("autoLock", "0a0b", "Front door ", "", app);
        // Waits up to 100 rounds of 20 ms until both the notification and the list row exist.
        for (int i = 0; i < 100 && (notifications() == 0 || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(20);   // the event is kept on a thread of its own, which then posts the refresh
            idle();
        }

        assertEquals(1, notifications());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Front door", row(list, 0, R.id.eventLockName));
        assertEquals(fa.getString(R.string.event_auto_unlock), row(list, 0, R.id.eventText));
    }
}
