/*
 * Drives the add-client page opened from QuaretorMain_1's header button. The backend runs locally,
 * and the phone is logged in as an account that administers one lock over Wi-Fi. The tests cover
 * an email the backend knows leading through the lock list to the access-right page, unknown, own
 * and blank emails, a stopped server, mobile data only, leaving before the lookup answers, each
 * non-phone client type, and a known client picked from a list. waitFor and waitForDialogTitle
 * poll while idling the main looper, because results are posted to it.
 */
package nfc.ota;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.QuaretorActivity;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.api.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.backend.BackendServer;

/**
 * Adding a client, from the start activity's "Add client" button (issue 9).
 */
@RunWith(RobolectricTestRunner.class)
public class AddClientTest {
    public static final String LOCK = "01010000000000000000000000000001";   // model 0101: phone clients
    static final String CODE_LOCK = "02010000000000000000000000000002"; // model 0201: codes, cards

    private Application app;
    private BackendServer server;
    private QuaretorMain_1 fa;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestBackend.start();
        // Sign-up, login and the admin lock come before any activity is built, so the page starts
        // with an account and one lock.
        login(signUp(server, "me@example.com"), "me@example.com");
        putAdminLock(LOCK, "Front door");
        onWifi(true);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** A new account on the stand-in backend; its token. */
    public static String signUp(BackendServer server, String email) {
        return TestBackend.signUp(server, email, null).token;
    }

    /**
     * Writes IsLogin, Token and Email into tbParam through an update with ContentValues; the app
     * reads its login state from these columns.
     */
    public static void login(String token, String email) {
        Context app = RuntimeEnvironment.getApplication();
        ContentValues cv = new ContentValues();
        cv.put("IsLogin", "1");
        cv.put("Token", token);
        cv.put("Email", email);
        Infos.singleton(app).W_db_Open("Update", "", null, app, false, cv, "tbParam");
    }

    public static void putAdminLock(String DID, String name) {
        // The row gets SN '0000', HideLock '1' and Otp1 '1', bound with the given DID and name.
        Infos.singleton(MyApp.mContext).W_db_Open("Create", "insert into tbDeviceList (DID_Str, DeviceNM, SN_Str, HideLock, Otp1) values (?, ?, '0000', '1', '1')",
                new String[]{DID, name}, MyApp.mContext, false, null, "");
    }

    private void onWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected one, either Wi-Fi or mobile, which is the only
        // thing that changes between the two cases.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The start activity, then its header button to the add-client page. */
    private View openAddClient() {
        fa = Robolectric.setupActivity(QuaretorMain_1.class);
        fa.findViewById(R.id.btn_add_client).performClick();
        idle();
        return top().getView();
    }

    private Fragment top() {
        return fa.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Waits (main looper running) until the page on top is of that class. */
    private Fragment waitFor(Class<?> page) throws InterruptedException {
        // Polls up to 250 times with 20 ms sleeps, about five seconds, idling between sleeps so
        // posted work runs. It fails with the page's class name if that page never comes to the
        // top.
        for (int i = 0; i < 250 && !page.isInstance(top()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("no " + page.getSimpleName(), page.isInstance(top()));
        return top();
    }

    private String waitForDialogTitle(int title) throws InterruptedException {
        String want = fa.getString(title), seen = null;
        // The same five-second poll; seen stays null while no dialog is showing, so the loop keeps
        // waiting.
        for (int i = 0; i < 250 && !want.equals(seen); i++) {
            Thread.sleep(20);
            idle();
            Dialog dlg = ShadowDialog.getLatestDialog();
            seen = dlg == null || !dlg.isShowing() ? null : ((TextView) dlg.findViewById(R.id.titleText)).getText().toString();
        }
        // every button the box shows has a word
        for (int id : new int[]{R.id.negativeBtn, R.id.positiveBtn}) {
            // A hidden button may have no text, but any visible one must have some.
            TextView button = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
            assertTrue(button.getVisibility() != View.VISIBLE || button.getText().length() > 0);
        }
        return seen;
    }

    private void next(View page, String email) {
        ((EditText) page.findViewById(R.id.email)).setText(email);
        page.findViewById(R.id.rightMenuBtn).performClick();
        idle();
    }

    @Test
    public void phoneEmailTheBackendKnowsOpensTheLockListThenTheAccessRightPage() throws Exception {
        signUp(server, "bob@example.com");
        String bobFID = server.backend().account("bob@example.com").FID;

        next(openAddClient(), "bob@example.com");
        Fragment list = waitFor(QuaretorActivity.class);
        // The lock list must get input_mode 7 and bob's FID as arguments, and must offer the
        // phone's one admin lock.
        assertEquals(7, list.getArguments().getInt("input_mode"));
        assertEquals(bobFID, list.getArguments().getString("FID_Str"));
        ListView locks = (ListView) list.getView().findViewById(R.id.lv_choose);
        assertEquals(1, locks.getAdapter().getCount());

        shadowOf(locks).performItemClick(0);
        idle();
        Bundle args = waitFor(AccessRightActivity.class).getArguments();
        assertEquals(LOCK, args.getString("DID"));
        assertEquals(bobFID, args.getString("FID_Str"));
        // The access-right page must receive the lock, bob's FID, his email and the Add_Client
        // command.
        assertEquals("bob@example.com", args.getString("email_mode"));
        assertEquals("Add_Client", args.getString(MyApp.Command_OTA_IPA));
    }

    @Test
    public void unknownEmailGivesNotValid() throws Exception {
        next(openAddClient(), "nobody@example.com");
        assertEquals(fa.getString(R.string.UI_OTA_NoValid), waitForDialogTitle(R.string.UI_OTA_NoValid));
    }

    @Test
    public void aLookupWithNoServerGivesConnectionFailed() throws Exception {
        // With the server stopped before the lookup, the page must show the connection-failed box.
        server.stop();
        next(openAddClient(), "bob@example.com");
        assertEquals(fa.getString(R.string.connection_failed), waitForDialogTitle(R.string.connection_failed));
    }

    @Test
    public void leavingThePageBeforeTheLookupAnswersIsNoCrash() throws Exception {
        View page = openAddClient();
        ((EditText) page.findViewById(R.id.email)).setText("nobody@example.com");
        page.findViewById(R.id.rightMenuBtn).performClick();
        // The page is popped right after the click, before any answer. The loop then waits, up to
        // about five seconds, for the lookup to post something, and the final idle runs it with
        // the page gone. The test passes as long as nothing throws.
        fa.getSupportFragmentManager().popBackStackImmediate();
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(20);
        idle();
    }

    @Test
    public void ownEmailGivesNotValid() throws Exception {
        next(openAddClient(), "me@example.com");
        assertEquals(fa.getString(R.string.UI_OTA_NoValid), waitForDialogTitle(R.string.UI_OTA_NoValid));
        // After the error box the add-client page must still be on top.
        assertTrue(top() instanceof ChooseClient_Activity);
    }

    @Test
    public void emptyFieldGivesFieldWrong() throws Exception {
        // A field of spaces alone must count as empty.
        next(openAddClient(), "  ");
        assertEquals(fa.getString(R.string.Msg_FieldWrong_title), waitForDialogTitle(R.string.Msg_FieldWrong_title));
    }

    @Test
    public void mobileDataAloneGivesConnectionFailed() throws Exception {
        // With only mobile data, the lookup must give connection-failed, the same as with no
        // server.
        onWifi(false);
        next(openAddClient(), "bob@example.com");
        assertEquals(fa.getString(R.string.connection_failed), waitForDialogTitle(R.string.connection_failed));
    }

    @Test
    public void eachOtherClientTypeOpensItsOwnFlow() throws Exception {
        // With the code lock stored as well, each of the five rows must be visible in the
        // client-type box.
        putAdminLock(CODE_LOCK, "Side gate");
        int[] rows = {R.id.ll_card_choose, R.id.ll_password_choose, R.id.ll_netcode_choose, R.id.ll_varicode_choose, R.id.ll_tadcode_choose};
        // the TadCode row sends what 7, whose button puts MODE_VariCode (14), as the code has it
        int[] modes = {11, 12, 13, 14, 14};
        View page = openAddClient();
        for (int i = 0; i < rows.length; i++) {
            page.findViewById(R.id.ll_clientType).performClick();
            idle();
            View row = ShadowDialog.getLatestDialog().findViewById(rows[i]);
            assertEquals(View.VISIBLE, row.getVisibility());
            row.performClick();
            idle();
            page.findViewById(R.id.rightMenuBtn).performClick();
            idle();
            assertEquals(modes[i], waitFor(QuaretorActivity.class).getArguments().getInt("input_mode"));
            // After checking each mode the test pops back and fetches the page's view again before
            // choosing the next row.
            fa.getSupportFragmentManager().popBackStackImmediate();
            page = top().getView();
        }
    }

    @Test
    public void aKnownClientPickedFromTheListIsLookedUp() throws Exception {
        signUp(server, "bob@example.com");
        String bobFID = server.backend().account("bob@example.com").FID;
        // A client row for bob on the admin lock, with SN '0003' and IsCard 'M', gives the
        // known-client list one entry.
        Infos.singleton(app).W_db_Open("Create", "insert into tbClientList (DID_Str, FID_Str, SN_Str, Email, IsCard) values (?, ?, '0003', 'bob@example.com', 'M')",
                new String[]{LOCK, bobFID}, app, false, null, "");

        openAddClient().findViewById(R.id.ClientBtn).performClick();
        idle();
        ListView known = (ListView) waitFor(Client_Email_List.class).getView().findViewById(R.id.lv_choose);
        shadowOf(known).performItemClick(0);
        idle();
        // Picking that entry must run the lookup and pass bob's FID on to the lock list.
        assertEquals(bobFID, waitFor(QuaretorActivity.class).getArguments().getString("FID_Str"));
    }
}
