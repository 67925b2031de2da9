package com.melrato.ble.quaretor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.nfc.tech.IsoDep;
import android.os.Looper;
import android.widget.TextView;

import com.melrato.quaretor.TestPhone;
import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.keybutler.ota.api.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mfg.quaretor.pairing_request.nfc.rs.PairProcedure;
import nfc.api.GlobalVar;
import nfc.api.comm.NfcTapTest;
import nfc.api.general_fun.String_Byte;
import standin.backend.BackendServer;
import standin.lock.LockCore;
import standin.lock.NfcLock;
import standin.lock.ShadowNfcLockIsoDep;

/**
 * Issue 14 over NFC, against the stand-in lock: a tap while the firmware page waits ("StartFW")
 * sends the downloaded file to the lock.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowNfcLockIsoDep.class)
public class FirmwareNfcTest {
    private BackendServer server;
    private ActivityController<QuaretorMain_1> controller;
    private LockCore core;
    private NfcLock lock;
    private String DID;

    /** The stand-in lock, paired by NFC. */
    @Before
    public void pairedLock() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        server = TestBackend.start();
        TestPhone.ready(server);
        GlobalVar.ErrorStatus = "";
        GlobalVar.BlockSync = false;
        GlobalVar.first_run = true;
        MyApp.NowState = "";
        core = new LockCore("0101", "DIN123");
        lock = new NfcLock(core, new byte[]{1, 2, 3, 4, 5, 6});
        controller = Robolectric.buildActivity(QuaretorMain_1.class).setup();
        core.pairingMode = true;
        GlobalVar.tag = lock.tap();
        GlobalVar.MimeType = lock.mimeType();
        GlobalVar.OffSet = 14;
        DID = String_Byte.bytArrayToHex(PairProcedure.PairingNFC_Procedure("DIN123", "Front door", IsoDep.get(GlobalVar.tag), app));
    }

    @After
    public void tearDown() throws Exception {
        NfcLock.current = null;
        server.stop();
    }

    @Test
    public void aTapAfterTheUpdateButtonSendsTheFileSaysDoneAndTheNextTapUnlocks() throws Exception {
        FirmwareBleTest.putFirmware(DID, "1.0.1", 3);
        shadowOf(Looper.getMainLooper()).idle();
        FirmwareBleTest.openFirmwarePage(controller.get());
        controller.get().findViewById(R.id.ConfirmBtn).performClick();

        controller.newIntent(lock.tapIntent());
        // the upload runs on a thread of its own; its end leaves the state StartFW
        for (int i = 0; i < 400 && MyApp.NowState.equals("StartFW"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("", MyApp.NowState);
        assertEquals("1.0.1", core.firmware);
        // its done message is sent just after the state is cleared
        TestPhone.waitFor(() -> controller.get().getString(R.string.LockFW_Done_cont).equals(((TextView) controller.get().findViewById(R.id.tv_fw_state)).getText().toString()));
        FirmwareBleTest.assertUpdatedTo("1.0.1", controller.get());

        NfcTapTest.tap(controller, lock);
        assertEquals(1, core.unlockCount);
    }

    @Test
    public void aTapWithNoFileSaysSoAndTheNextTapUnlocks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        FirmwareBleTest.openFirmwarePage(controller.get());
        controller.get().findViewById(R.id.ConfirmBtn).performClick();

        NfcTapTest.tap(controller, lock);
        // the upload runs on a thread of its own, which frees the next tap's sync at its end
        TestPhone.waitFor(() -> controller.get().getString(R.string.Msg_FW_NoFile_title).equals(TestPhone.shownTitle()) && !GlobalVar.BlockSync);
        assertNotEquals(controller.get().getString(R.string.pages_fw_started), ((TextView) controller.get().findViewById(R.id.tv_fw_state)).getText().toString());

        NfcTapTest.tap(controller, lock);
        assertEquals(1, core.unlockCount);
    }

    /** The lock paired at the factory station: a tap's auth reply gives its version, which its pages show, and its firmware page gets the newer image. */
    @Test
    public void aTapStoresTheLocksVersionAndItsPageDownloadsTheNewerImage() throws Exception {
        server.backend().handle("POST", "/api/firmware/", null, "{\"programmer_id\":\"0101\",\"version\":\"1.2.0\",\"file_name\":\"FW_0101.bin\",\"file\":\"\"}");
        NfcTapTest.tap(controller, lock);

        FirmwareBleTest.openFirmwarePage(controller.get());
        assertEquals("1.0.0", ((TextView) controller.get().findViewById(R.id.tv_fw_lock)).getText().toString());
        // back on the lock's page, its Firmware row shows the version too
        controller.get().getSupportFragmentManager().popBackStackImmediate();
        assertEquals("1.0.0", ((TextView) controller.get().findViewById(R.id.tv_param_fw)).getText().toString());
        TestPhone.waitFor(() -> FirmwareTest.firstDownload() != null);
    }
}
