/*
 * Runs one BLE scan at a time for the lock job that AutoScan.SetJob records, on adapters with a
 * BluetoothLeScanner. The static running callback is shared by all instances, so a new scan first
 * stops the one before it, and stale timeouts or results then ignore themselves. Each result's
 * manufacturer data is parsed and checked with AutoScan.Match. On the first match the scan stops
 * and the connection is posted to the main looper. If nothing matches, the scan ends after
 * SCAN_PERIOD. MyApp.IsAutoScan is true from start to stop.
 */
package com.melrato.quaretor.alarmTimer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.quaretor.ParseAdvertise;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;

/**
 * Scans (API 21 and later) for the lock DID_Str, or for a lock in pairing mode when the job is
 * "Pairing", and connects to it for the job bleComm.
 */
public class AutoScan_21 {

    public static Handler mHandler_GPS = new Handler(Looper.getMainLooper());
    /** Ends a GPS unlock that did not reach its lock in time. */
    public static Runnable CleanGPS_Flag = new Runnable() {
        @Override
        public void run() {
            GlobalVar.RunGPS = false;
            // Only entries equal to 1 are reset; any other value is left as it is.
            for (int i = 0; i < MyApp.LockMac.GPS_Unlock.size(); i++)
                if (MyApp.LockMac.GPS_Unlock.get(i) == 1)
                    MyApp.LockMac.GPS_Unlock.set(i, 0);
        }
    };

    /** A scan that finds nothing stops after this many milliseconds. */
    public static long SCAN_PERIOD = 10000;

    private static Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Static so that a later instance can stop this scan and so that callbacks and timeouts can
     * tell whether they still own the scan.
     */
    private static ScanCallback running;

    private final boolean manual;
    private final String DID_Str;
    private final String bleComm;
    private BluetoothLeScanner scanner;

    public AutoScan_21(boolean manual, String DID_Str, String bleComm) {
        this.manual = manual;
        this.DID_Str = DID_Str == null ? "" : DID_Str;
        this.bleComm = bleComm;
        AutoScan.SetJob(manual, this.DID_Str, bleComm);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
            return;
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null)
            return;
        try {
            // Stops the previous instance's scan, whose pending timeout then finds running changed
            // and does nothing.
            if (running != null)
                scanner.stopScan(running);
            running = callback;
            MyApp.IsAutoScan = true;
            scanner.startScan(callback);
            mHandler.postDelayed(timeout, SCAN_PERIOD);
        } catch (SecurityException e) {
            new LogException(e);
        }
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Without this check, an old timeout would clear IsAutoScan while a newer scan is
            // still running.
            if (running == callback)
                stop();
        }
    };

    private void stop() {
        try {
            scanner.stopScan(callback);
        } catch (SecurityException e) {
            new LogException(e);
        }
        if (running == callback)
            running = null;
        MyApp.IsAutoScan = false;
        // When stop follows a match, this cancels the pending timeout.
        mHandler.removeCallbacks(timeout);
    }

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (running != callback || result.getDevice() == null)
                return;
            byte[] data = result.getScanRecord() == null ? null
                    : result.getScanRecord().getManufacturerSpecificData(ParseAdvertise.COMPANY_ID);
            final ParseAdvertise.Advertise_Str adv = ParseAdvertise.Parse(result.getDevice(), result.getRssi(), data);
            if (!AutoScan.Match(adv, DID_Str, bleComm, manual))
                return;
            // Stopping first keeps later results from this scan from starting a second connection.
            stop();
            AutoScan.Connect(adv, DID_Str, bleComm);
        }
    };
}
