/*
 * Runs the app's first screen, the account page, through Robolectric against a test backend server
 * that is started before each test and stopped after it. Each test gets a fresh main activity.
 * TestPhone helpers type, click and wait for dialogs. Assertions read the app's state through the
 * Infos singleton and the account's state through the backend. The flows are: signing up and
 * pairing a lock, then signing out and signing up a second account on that lock; error dialogs for
 * bad input; a queued request sent after switching accounts; and the app version sent at sign-in.
 */
package com.melrato.keybutler.ota.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.api.SigningApi;
import com.melrato.keybutler.ota.api.TestBackend;
import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.model.request.PendingRequestMaker;
import com.melrato.keybutler.ota.model.request.Request_UpdateAccount;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.TestPhone;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendServer;
import standin.lock.BleLock;
import standin.lock.LockCore;

/**
 * The account page (issue 17), as a fresh install starts on it, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterValidateTest {
    private BackendServer server;
    private QuaretorMain_1 fa;

    @Before
    public void freshInstall() throws Exception {
        server = TestBackend.start();
        fa = Robolectric.setupActivity(QuaretorMain_1.class);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Blocks until the dialog on screen has the title of the given string resource. It is used for
     * dialogs that come after a server round trip, while the empty-email dialog is asserted at
     * once.
     */
    private void waitForBox(int title) {
        TestPhone.waitFor(() -> fa.getString(title).equals(TestPhone.shownTitle()));
    }

    @Test
    public void signingUpWithTheMailedCodeGoesHomeWhereAddALockPairsTheStandInLock() throws Exception {
        // On a fresh install the main frame holds the register/validate page and the header row is
        // hidden.
        assertTrue(fa.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof RegisterValidateController_1);
        assertEquals(View.GONE, QuaretorMain_1.ll_head.getVisibility());

        // After TestPhone.ready signs the page up for this email, the header shows, the login flag
        // is "1" and the stored FID equals the backend account's FID.
        TestPhone.ready(fa, server, "ann@example.com");

        assertEquals(View.VISIBLE, QuaretorMain_1.ll_head.getVisibility());
        assertEquals("1", Infos.singleton().getLogin());
        assertEquals(server.backend().account("ann@example.com").FID, Infos.singleton().getFid());
        // A lock with model "0103" and serial "rs1234" that advertises at the given MAC. pair()
        // adds it through the UI by that serial.
        LockCore core = new LockCore("0103", "rs1234");
        BleLock lock = new BleLock(core, "AA:BB:CC:DD:EE:01");
        pair(core, lock);
        // Pairing makes this account admin of the lock and puts the account's FID, upper-cased, in
        // the lock's user table.
        assertTrue(Infos.singleton().IsAdmin(core.didHex()));
        assertTrue(core.users.containsKey(Infos.singleton().getFid().toUpperCase()));
        // Popping the back stack returns to the home list, which now shows exactly one lock.
        fa.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(1, ((ListView) fa.findViewById(R.id.lv_lock)).getAdapter().getCount());
        // Records an unlock on the lock, then runs a sync-only auto scan. The test waits until the
        // lock's received data holds "0702".
        core.addLog(LockCore.EVENT_UNLOCK);
        new AutoScan_21(true, core.didHex(), "Sync_Only");
        TestPhone.waitFor(() -> core.received.contains("0702"));

        // the server ends the session; a new account signed up on the page starts without ann's lock
        SigningApi.signOut(Infos.singleton().getToken());
        // Runs the event poller once after sign-out, so the app sees that the token was refused.
        // CloudServicesTest shows the poller then sets the login flag to "0".
        Robolectric.buildIntentService(EventPollingService.class, new Intent()).create().handleIntent();
        // A new activity, so the app starts again from the account page for the second sign-up.
        fa = Robolectric.setupActivity(QuaretorMain_1.class);
        TestPhone.ready(fa, server, "bob@example.com");
        // The second account's lock list starts empty, so the first account's pairing did not
        // carry over.
        assertEquals(0, ((ListView) fa.findViewById(R.id.lv_lock)).getAdapter().getCount());
        // bob pairs the same lock: its log page holds none of ann's lines
        pair(core, lock);
        assertTrue(Infos.singleton().IsAdmin(core.didHex()));
        fa.getSupportFragmentManager().popBackStackImmediate();
        // Opens the paired lock's page and then its log. The dialog must show the empty-log
        // message, so the unlock logged under the first account is not listed.
        shadowOf((ListView) fa.findViewById(R.id.lv_lock)).performItemClick(0);
        TestPhone.waitFor(() -> fa.findViewById(R.id.ll_param_log) != null);
        TestPhone.click(fa, R.id.ll_param_log);
        assertEquals(fa.getString(R.string.pages_log_empty), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
    }

    /** The lock in pairing mode, paired from the home header's "Add a lock". */
    private void pair(LockCore core, BleLock lock) {
        // Puts the lock in pairing mode and makes it advertise before TestPhone.addLock drives the
        // add-a-lock flow with the serial and a name.
        core.pairingMode = true;
        lock.advertise();
        TestPhone.addLock(fa, "rs1234", "Front door");
    }

    @Test
    public void anEmptyEmailAWrongCodeAndAWrongPasswordEachShowTheirBox() {
        // Send code with an empty email field shows the field-wrong dialog at once, with no wait.
        TestPhone.click(fa, R.id.btn_send_code);
        assertEquals(fa.getString(R.string.Msg_FieldWrong_title), TestPhone.shownTitle());

        TestPhone.type(fa, R.id.inputEmail, "ann@example.com");
        TestPhone.click(fa, R.id.btn_send_code);
        waitForBox(R.string.Msg_CodeSent_title);
        // Putting "1" in front of the code the backend mailed makes the code wrong, so sign-up
        // shows the wrong-code dialog.
        TestPhone.type(fa, R.id.inputCode, "1" + server.backend().validationCode("ann@example.com"));
        TestPhone.type(fa, R.id.inputPassword, "secret");
        TestPhone.click(fa, R.id.btn_sign_up);
        waitForBox(R.string.Msg_WrongCode_title);

        // The second account exists on the server. Signing in to it with a wrong password shows
        // the wrong-password dialog, leaves the stored FID empty and keeps the account page
        // visible.
        TestBackend.signUp(server, "bob@example.com", null);
        TestPhone.type(fa, R.id.inputEmail, "bob@example.com");
        TestPhone.type(fa, R.id.inputPassword, "wrong");
        TestPhone.click(fa, R.id.btn_sign_in);
        waitForBox(R.string.Msg_WrongPassword_title);
        assertEquals("", Infos.singleton().getFid());
        assertEquals(View.VISIBLE, fa.findViewById(R.id.main_frame).getVisibility());
    }

    @Test
    public void anUpdateQueuedUnderOneAccountIsSentWithItsTokenAfterASignInToAnother() {
        TestPhone.ready(fa, server, "ann@example.com");
        // The request is queued while the first account is signed in. The second account is then
        // signed in through the controller's static SignIn, which returns null here.
        PendingRequestMaker.singleton(fa).put(new Request_UpdateAccount(fa, "ann-push"));
        TestBackend.signUp(server, "bob@example.com", null);
        assertNull(RegisterValidateController_1.SignIn(fa, "bob@example.com", "secret"));

        // Drains the queue with no generation. The first account receives the push token, so a
        // queued request is sent with the token of the account that queued it, not the one now
        // signed in.
        PendingRequestHandler.singleton(fa).handle(null);

        assertEquals("ann-push", server.backend().account("ann@example.com").pushToken);
        assertNotEquals("ann-push", server.backend().account("bob@example.com").pushToken);
    }

    @Test
    public void signingInSendsTheManifestsVersion() {
        TestBackend.signUp(server, "bob@example.com", null);
        TestPhone.signIn(fa, "bob@example.com");

        // The app version that reaches the server at sign-in must be "1.0.0".
        assertEquals("1.0.0", server.backend().account("bob@example.com").appVersion);
    }
}
