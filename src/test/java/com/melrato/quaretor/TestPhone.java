package com.melrato.quaretor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.service.PendingRequestService;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import nfc.api.GlobalVar;
import standin.backend.BackendServer;

/** The phone for the tests: signed in through the account page, against the stand-in backend. */
public class TestPhone {
    /** The backend ready() signs phones up on, started once. */
    private static BackendServer own;
    private static int phones;

    /** No BLE job left over; GPS on; this phone signed up through the account page, on a stand-in backend of its own (the app pointed at it). */
    public static void ready() {
        try {
            if (own == null)
                own = BackendServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Config.BACKEND_DOMAIN_PRODUCTION = own.getUrl();
        ready(own);
    }

    /** The stand-in backend ready() signed this phone up on. */
    public static BackendServer server() {
        return own;
    }

    /** As ready(), signed up on the test's own backend (the app pointed at it). */
    public static void ready(BackendServer server) {
        ActivityController<QuaretorMain_1> main = Robolectric.buildActivity(QuaretorMain_1.class).setup();
        ready(main.get(), server, "phone" + (++phones) + "@example.com");
        main.pause().stop().destroy();
    }

    /**
     * No BLE job left over, GPS on, and signed up on the account page fa shows: the e-mail,
     * "Send code", the code the backend mailed, password "secret", "Sign up"; waits for the home page.
     */
    public static void ready(QuaretorMain_1 fa, BackendServer server, String email) {
        new ClearGlobal_Var();
        GlobalVar.OpenLock_DID = "";
        Context ctx = MyApp.mContext;
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        type(fa, R.id.inputEmail, email);
        click(fa, R.id.btn_send_code);
        waitFor(() -> fa.getString(R.string.Msg_CodeSent_title).equals(shownTitle()));
        type(fa, R.id.inputCode, server.backend().validationCode(email));
        type(fa, R.id.inputPassword, "secret");
        click(fa, R.id.btn_sign_up);
        waitFor(() -> fa.findViewById(R.id.main_frame).getVisibility() == View.GONE);
    }

    /** Signed in on the account page fa shows: the e-mail, password "secret", "Sign in"; waits for the home page. */
    public static void signIn(QuaretorMain_1 fa, String email) {
        type(fa, R.id.inputEmail, email);
        type(fa, R.id.inputPassword, "secret");
        click(fa, R.id.btn_sign_in);
        waitFor(() -> fa.findViewById(R.id.main_frame).getVisibility() == View.GONE);
    }

    /** The app installed afresh: its databases gone, MyApp started again. */
    public static void freshInstall() {
        Context ctx = RuntimeEnvironment.getApplication();
        for (String db : ctx.databaseList())
            ctx.deleteDatabase(db);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** A pass of the pending-request service, as its alarm starts it. */
    public static void pendingRequestPass() {
        Robolectric.buildIntentService(PendingRequestService.class, new Intent()).create().handleIntent();
    }

    /** The add-lock page, opened from the home header: din and name typed, Save. */
    public static void addLock(QuaretorMain_1 fa, String din, String name) {
        click(fa, R.id.btn_add_lock);
        type(fa, R.id.inputDIN, din);
        type(fa, R.id.inputDeviceName, name);
        click(fa, R.id.rightMenuBtn);
    }

    public static void type(QuaretorMain_1 fa, int field, String text) {
        ((EditText) fa.findViewById(field)).setText(text);
    }

    public static void click(QuaretorMain_1 fa, int button) {
        fa.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of the box showing, or null. */
    public static String shownTitle() {
        Dialog dlg = ShadowDialog.getLatestDialog();
        return dlg == null || !dlg.isShowing() ? null : ((TextView) dlg.findViewById(R.id.titleText)).getText().toString();
    }

    /** Runs the main looper until done (a page's call runs on a thread of its own), at most 5 s. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
