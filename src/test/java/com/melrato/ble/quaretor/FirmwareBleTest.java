package com.melrato.ble.quaretor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.keybutler.ota.api.TestBackend;
import com.melrato.quaretor.TestPhone;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.a_API_SetProperty;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import nfc.api.GlobalVar;
import nfc.api.general_fun.String_Byte;
import nfc.api.comm.NfcTapTest;
import standin.backend.BackendServer;
import standin.lock.BleLock;
import standin.lock.LockCore;
import standin.lock.NfcLock;
import standin.lock.ShadowNfcLockIsoDep;

/**
 * Issue 14 over Bluetooth LE, against the stand-in lock: a firmware session that ends done, and
 * what it says when it cannot go on.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowNfcLockIsoDep.class)
public class FirmwareBleTest {
    private ActivityController<QuaretorMain_1> controller;
    private QuaretorMain_1 fa;
    private LockCore core;
    private BleLock lock;
    private String DID;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in lock, paired through the add-lock page. */
    @Before
    public void pairedLock() {
        TestPhone.ready();
        core = new LockCore("0103", "rs1234");
        lock = new BleLock(core, "AA:BB:CC:DD:EE:01");
        controller = Robolectric.buildActivity(QuaretorMain_1.class).setup();
        fa = controller.get();
        DID = pair(lock, "rs1234");
    }

    private String pair(BleLock lock, String din) {
        lock.core.pairingMode = true;
        lock.advertise();
        TestPhone.addLock(fa, din, din);
        idle();
        return lock.core.didHex();
    }

    private String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleText)).getText().toString();
    }

    /**
     * A downloaded firmware file of version ver (bytes 16-31 of its head), frames 192-byte frames
     * long (its size in bytes 0-3, as the stand-in lock reads it), where the download puts it.
     */
    static void putFirmware(String DID, String ver, int frames) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), GlobalVar.imagePhth + "FW/" + DID.substring(0, 4));
        dir.mkdirs();
        byte[] bin = new byte[frames * 192];
        System.arraycopy(String_Byte.IntToBytes(bin.length), 0, bin, 0, 4);
        System.arraycopy(ver.getBytes(), 0, bin, 16, ver.length());
        try (FileOutputStream out = new FileOutputStream(new File(dir, a_API_SetProperty.ModalTypeTable(DID, "file")))) {
            out.write(bin);
        }
    }

    /** From the home page: the lock's row, its firmware page. */
    static void openFirmwarePage(QuaretorMain_1 fa) {
        fa.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        shadowOf((ListView) fa.findViewById(R.id.lv_lock)).performItemClick(0);
        idle();
        fa.findViewById(R.id.ll_param_fw).performClick();
        idle();
    }

    /** The firmware page says the update is done (its box and its state) and shows the lock's new version. */
    static void assertUpdatedTo(String ver, QuaretorMain_1 fa) {
        assertEquals(fa.getString(R.string.LockFW_Done_cont), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
        assertEquals(fa.getString(R.string.LockFW_Done_cont), ((TextView) fa.findViewById(R.id.tv_fw_state)).getText().toString());
        assertEquals(ver, ((TextView) fa.findViewById(R.id.tv_fw_lock)).getText().toString());
    }

    @Test
    public void theUpdateFromThePageEndsDoneShowsTheNewVersionAndTheNextNfcTapUnlocks() throws Exception {
        putFirmware(DID, "1.0.5", 5);
        BackendServer server = TestBackend.start();     // the page asks it for the latest firmware
        try {
            openFirmwarePage(fa);
            fa.findViewById(R.id.ConfirmBtn).performClick();
            idle();
            // the check passed: the lock is connected again, with "FW_Update", 3 s later
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
            assertEquals(5, core.firmwareReceived);
            assertEquals("1.0.5", core.firmware);
            assertUpdatedTo("1.0.5", fa);

            NfcTapTest.tap(controller, new NfcLock(core, new byte[]{1, 2, 3, 4, 5, 6}));
            assertEquals(1, core.unlockCount);
        } finally {
            NfcLock.current = null;
            server.stop();
        }
    }

    /** The page's update refused (no file, a low battery, then the lock's own version): its box says why, the page no longer says it updates, and the next NFC tap unlocks. */
    @Test
    public void aRefusedUpdateSaysWhyAndTheNextNfcTapUnlocks() throws Exception {
        core.battery = 3;
        new AutoScan_21(true, DID, "Sync_Only");    // a sync stores the battery level the lock reports
        idle();
        try {
            for (int title : new int[]{R.string.Msg_FW_NoFile_title, R.string.Msg_LowBattery_title, R.string.Msg_FW_NotReady_title}) {
                if (title != R.string.Msg_FW_NoFile_title)
                    putFirmware(DID, title == R.string.Msg_LowBattery_title ? "1.0.5" : core.firmware, 5);
                openFirmwarePage(fa);
                fa.findViewById(R.id.ConfirmBtn).performClick();
                idle();
                assertEquals(fa.getString(title), dialogTitle());
                assertNotEquals(fa.getString(R.string.pages_fw_started), ((TextView) fa.findViewById(R.id.tv_fw_state)).getText().toString());

                int unlocks = core.unlockCount;
                NfcTapTest.tap(controller, new NfcLock(core, new byte[]{1, 2, 3, 4, 5, 6}));
                assertEquals(unlocks + 1, core.unlockCount);
            }
        } finally {
            NfcLock.current = null;
        }
        assertFalse(core.received.contains("0506"));
    }

    /** The page's lock does not answer over BLE and the phone is held to another lock: the page no longer says it updates. */
    @Test
    public void aTapOnAnotherLockEndsTheUpdate() throws Exception {
        BleLock other = new BleLock(new LockCore("0103", "rs5678"), "AA:BB:CC:DD:EE:02");
        pair(other, "rs5678");
        lock.silent = other.silent = true;
        openFirmwarePage(fa);
        fa.findViewById(R.id.ConfirmBtn).performClick();
        idle();
        try {
            NfcTapTest.tap(controller, new NfcLock(GlobalVar.DID_Get_Str.equals(DID) ? other.core : core, new byte[]{1, 2, 3, 4, 5, 6}));
        } finally {
            NfcLock.current = null;
        }
        assertEquals("", MyApp.NowState);
        assertNotEquals(fa.getString(R.string.pages_fw_started), ((TextView) fa.findViewById(R.id.tv_fw_state)).getText().toString());
    }

    /** A lock of a model that the parameter table lacks takes its update too. */
    @Test
    public void aLockOfAnUnlistedModelIsUpdated() throws Exception {
        LockCore unlisted = new LockCore("0104", "rs5678");
        String did = pair(new BleLock(unlisted, "AA:BB:CC:DD:EE:02"), "rs5678");
        putFirmware(did, "1.0.5", 5);
        new AutoScan_21(true, did, "Sync_Only_FW");
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(5, unlisted.firmwareReceived);
    }

    /** An update session whose firmware file is gone says so and ends; with the file, it leaves no read of it open. */
    @Test
    public void anUpdateSessionWithoutItsFileStopsAndWithItLeavesItClosed() throws Exception {
        new AutoScan_21(true, DID, "FW_Update");
        idle();
        assertEquals(fa.getString(R.string.Msg_FW_NoFile_title), dialogTitle());
        assertEquals("", MyApp.NowState);

        putFirmware(DID, "1.0.5", 5);
        int open = openFirmwareFiles(DID);
        new AutoScan_21(true, DID, "FW_Update");
        idle();
        assertEquals(5, core.firmwareReceived);
        assertTrue(openFirmwareFiles(DID) - open < 5);    // none of the 5 frames' reads left the file open
    }

    /** The handles this process holds open on firmware files named as the lock's. */
    private static int openFirmwareFiles(String DID) throws Exception {
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles())
            open += fd.getCanonicalPath().endsWith(a_API_SetProperty.ModalTypeTable(DID, "file")) ? 1 : 0;
        return open;
    }

    @Test
    public void aLowBatteryStopsTheUpdate() {
        core.battery = 3;
        // a sync stores the battery level the lock reports
        new AutoScan_21(true, DID, "Sync_Only");
        idle();
        new AutoScan_21(true, DID, "FW_Update");
        idle();
        assertEquals(fa.getString(R.string.Msg_LowBattery_title), dialogTitle());
        assertFalse(core.received.contains("0506"));
    }
}
