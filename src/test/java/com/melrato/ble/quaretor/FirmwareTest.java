/*
 * Runs a backend for each test, posts a version 1.2.0 image for programmer 0101 and stores two
 * locks, one on 1.1.0 and one on 1.2.0, then drives Firmware_Query, the firmware page and
 * BLE_UpdateData against them. Query results arrive on other threads, so checks poll through
 * waitFor, which also idles the main looper so that posted work runs. Robolectric's download
 * manager fetches nothing, so download() copies the request's URI to its destination by hand
 * before the page or the update reads the file.
 */
package com.melrato.ble.quaretor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.data_handle.a_DownLoadFile_FW;
import com.melrato.keybutler.ota.api.TestBackend;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/**
 * Issue 14: the lock's latest firmware is found on the backend, downloaded where the update reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Both DIDs begin with 0101, the programmer id the posted image names; only the last digit
     * tells them apart.
     */
    private static final String OLD = "01010000000000000000000000000001", LATEST = "01010000000000000000000000000002";
    private static final int FILE_SIZE = 1000;
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = TestBackend.start();
        // A zero-filled image of FILE_SIZE bytes, Base64 encoded into the JSON body's file field;
        // the package count checked at the end is derived from this size.
        String file = Base64.getEncoder().encodeToString(new byte[FILE_SIZE]);
        server.backend().handle("POST", "/api/firmware/", null, "{\"programmer_id\":\"0101\",\"version\":\"1.2.0\","
                + "\"description\":\"fixes\",\"file_name\":\"FW_0101.bin\",\"file\":\"" + file + "\"}");
        // OLD is below the posted 1.2.0 and LATEST equals it.
        putLock(OLD, "1.1.0");
        putLock(LATEST, "1.2.0");
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static void putLock(String DID, String fw) {
        // Stores a lock row with the given DID and firmware version; the other columns get fixed
        // values that these tests never read.
        Infos.singleton(MyApp.mContext).W_db_Open("Create", "insert into tbDeviceList (DID_Str, DeviceNM, SN_Str, Otp1, FW_Ver) values (?, 'Door', '0000', '1', ?)",
                new String[]{DID, fw}, MyApp.mContext, false, null, "");
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 400 times, 25 ms apart (about 10 seconds), idling the main looper each round
        // so handlers posted by worker threads run; the final assertTrue fails the test if the
        // condition never held.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private static boolean hasEvent(String DID) {
        // True once a FIRMWARE_AVAILABLE event for this DID is kept as visible.
        for (Event ev : VisibleEventKeeper.singleton(MyApp.mContext).getSpecificOP_DID_Str("FIRMWARE_AVAILABLE"))
            if (ev.DID.equals(DID))
                return true;
        return false;
    }

    /** The first download from this test's backend (a query an earlier test left running may add its own). */
    static DownloadManager.Request firstDownload() {
        DownloadManager dm = (DownloadManager) MyApp.mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Scans download ids 0 to 9 and returns the first request whose URI starts with the
        // production backend domain, skipping requests to any other host; returns null while none
        // is queued.
        for (long id = 0; id < 10; id++)
            if (shadowOf(dm).getRequest(id) != null && shadowOf(shadowOf(dm).getRequest(id)).getUri().toString().startsWith(Config.BACKEND_DOMAIN_PRODUCTION))
                return shadowOf(dm).getRequest(id);
        return null;
    }

    @Test
    public void anOlderLockGetsTheNewFirmwareEvent() throws Exception {
        new Firmware_Query().getFW_Version(OLD);
        waitFor(() -> hasEvent(OLD));
    }

    @Test
    public void aLockOnTheLatestVersionGetsNoEvent() throws Exception {
        // an older firmware posted later is not the latest
        server.backend().handle("POST", "/api/firmware/", null, "{\"programmer_id\":\"0101\",\"version\":\"1.1.0\",\"file\":\"\"}");
        new Firmware_Query().getFW_Version(LATEST);
        // the older lock's query, started after it, has come back
        new Firmware_Query().getFW_Version(OLD);
        waitFor(() -> hasEvent(OLD));
        assertFalse(hasEvent(LATEST));
    }

    /** The download manager's part: the file from the backend, at the request's destination. */
    private static DownloadManager.Request download() throws Exception {
        // Waits until the app has enqueued the request.
        waitFor(() -> firstDownload() != null);
        DownloadManager.Request request = firstDownload();
        // The shadow records the destination but writes nothing, so the parent directory is
        // created and the URI's bytes are copied there, replacing any file already present.
        File dest = new File(shadowOf(request).getDestination().getPath());
        dest.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return request;
    }

    @Test
    public void theFirmwarePageSaysWhenTheDownloadHasEnded() throws Exception {
        QuaretorMain_1 fa = Robolectric.setupActivity(QuaretorMain_1.class);
        // Item 0 is OLD, whose 1.1.0 is older than the posted image, so opening its firmware page
        // starts a download.
        shadowOf((ListView) fa.findViewById(R.id.lv_lock)).performItemClick(0);     // OLD
        shadowOf(Looper.getMainLooper()).idle();
        fa.findViewById(R.id.ll_param_fw).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager.Request request = download();
        // Marks the request successful and sends the completion broadcast with its id, as the
        // system would, so the page's receiver updates its state text.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        MyApp.mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(fa.getString(R.string.pages_fw_downloaded), ((TextView) fa.findViewById(R.id.tv_fw_state)).getText().toString());
    }

    @Test
    public void theDownloadLandsWhereTheUpdateReadsIt() throws Exception {
        new Firmware_Query().getFW_Version(OLD);
        download();

        // Reset first, so the assertion below sees the count FW_Update computes and not a value
        // left in the static field.
        a_DownLoadFile_FW.PackageQty = 0;
        assertNotNull(BLE_UpdateData.FW_Update(OLD));
        // Ceiling division by 192: 1000 bytes give (1000 + 191) / 192 = 6 packages, the last one
        // partial.
        assertEquals((FILE_SIZE + 191) / 192, a_DownLoadFile_FW.PackageQty);
    }
}
