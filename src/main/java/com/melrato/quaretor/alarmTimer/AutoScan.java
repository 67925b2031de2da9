package com.melrato.quaretor.alarmTimer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.quaretor.ParseAdvertise;
import com.melrato.quaretor.PureControl;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;

/**
 * Scans (before API 21, LeScan) for the lock DID_Str, or for a lock in pairing mode when the job
 * is "Pairing", and connects to it for the job bleComm.
 */
public class AutoScan {

    public static Handler mHandler_GPS = new Handler(Looper.getMainLooper());
    public static Runnable CleanGPS_Flag = AutoScan_21.CleanGPS_Flag;

    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static BluetoothAdapter.LeScanCallback running;

    private final boolean manual;
    private final String DID_Str;
    private final String bleComm;
    private BluetoothAdapter adapter;

    public AutoScan(boolean manual, String DID_Str, String bleComm) {
        this.manual = manual;
        this.DID_Str = DID_Str == null ? "" : DID_Str;
        this.bleComm = bleComm;
        SetJob(manual, this.DID_Str, bleComm);
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled())
            return;
        try {
            if (running != null)
                adapter.stopLeScan(running);
            running = callback;
            MyApp.IsAutoScan = true;
            adapter.startLeScan(callback);
            mHandler.postDelayed(timeout, AutoScan_21.SCAN_PERIOD);
        } catch (SecurityException e) {
            new LogException(e);
        }
    }

    /** The job of this scan, as the session started on a match reads it. */
    static void SetJob(boolean manual, String DID_Str, String bleComm) {
        GlobalVar.ble_Comm = bleComm;
        GlobalVar.ble_Comm_Scan = bleComm;
        GlobalVar.OpenLock_DID = DID_Str;
        GlobalVar.ManualLock = manual;
    }

    /** Connects to the lock found, outside the scanner's callback. */
    static void Connect(final ParseAdvertise.Advertise_Str adv, final String DID_Str, final String bleComm) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PureControl.getInstance(MyApp.mContext).Connect(adv, DID_Str, bleComm);
            }
        });
    }

    /**
     * The advertisement is the lock wanted: in pairing mode for "Pairing", otherwise a stored lock
     * whose MAC (LockMac.MAC_Addr or OriginalMAC_Addr) belongs to DID_Str.
     */
    static boolean Match(ParseAdvertise.Advertise_Str adv, String DID_Str, String bleComm, boolean manual) {
        if (adv.Model.equals(""))
            return false;
        if (bleComm.equals("Pairing"))
            return adv.Pairing;
        if (adv.Pairing || MyApp.LockMac == null)
            return false;
        int pos = MyApp.LockMac.DID_Str.indexOf(DID_Str);
        if (pos < 0)
            return false;
        boolean mac = adv.MAC_Addr.equalsIgnoreCase(MyApp.LockMac.MAC_Addr.get(pos))
                || (pos < MyApp.LockMac.OriginalMAC_Addr.size() && adv.MAC_Addr.equalsIgnoreCase(MyApp.LockMac.OriginalMAC_Addr.get(pos)));
        if (!mac)
            return false;
        // The lock's state from its advertisement picks the unlock action (a_getActionCode_Unlock).
        MyApp.LockMac.TYPE.set(pos, adv.Deadbolt ? "1" : "0");
        // An automatic unlock waits until the phone is near enough.
        if (!manual && bleComm.equals("AutoUnlock") && pos < MyApp.LockMac.Autounlock_Rssi_Distance.size()) {
            int limit = MyApp.LockMac.Autounlock_Rssi_Distance.get(pos);
            if (limit != 0 && adv.Rssi < -Math.abs(limit))
                return false;
            // touch: once per approach, so only when Log_Service.ScanTouch counted wait_scan_count
            // rounds (TimeCount) since the lock was last seen near
            if ("1".equals(MyApp.LockMac.Autounlock_Flag.get(pos))) {
                boolean away = MyApp.LockMac.TimeCount.get(pos) >= MyApp.wait_scan_count;
                MyApp.LockMac.TimeCount.set(pos, 0);
                if (!away)
                    return false;
            }
            // the session that follows is an automatic event (AutoNotify, NewShowUI)
            GlobalVar.RunAutoEvent = true;
        }
        return true;
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (running == callback)
                stop();
        }
    };

    private void stop() {
        try {
            adapter.stopLeScan(callback);
        } catch (SecurityException e) {
            new LogException(e);
        }
        if (running == callback)
            running = null;
        MyApp.IsAutoScan = false;
        mHandler.removeCallbacks(timeout);
    }

    private final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (running != callback)
                return;
            final ParseAdvertise.Advertise_Str adv = ParseAdvertise.Parse(device, rssi, ParseAdvertise.ManufacturerData(scanRecord));
            if (!Match(adv, DID_Str, bleComm, manual))
                return;
            stop();
            Connect(adv, DID_Str, bleComm);
        }
    };
}
