package nfc.api;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melrato.ble.quaretor.LogList;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.BluetoothLeService;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.alarmTimer.AutoScan_21;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import nfc.api.general_fun.LogException;

/**
 * Background service started by MyApp. Its handlers are static and bound to the main looper, so
 * the BLE code can post to them whether or not the service runs.
 */
public class Log_Service extends Service {

    public static Handler mHandler_ClientSync = new Handler(Looper.getMainLooper());
    public static Handler mHandler_ScanBLE = new Handler(Looper.getMainLooper());

    /**
     * Posted 15 s after a client-sync or silent scan starts: when no lock connected by then, the
     * scan request is dropped.
     */
    public static Runnable Close_Sync = new Runnable() {
        @Override
        public void run() {
            if (GlobalVar.BLE_DisConnected && (GlobalVar.ble_Comm_Scan.equals("Client_Sync") || GlobalVar.ble_Comm_Scan.equals("Only_Silent"))) {
                GlobalVar.ble_Comm = "";
                GlobalVar.ble_Comm_Scan = "";
                GlobalVar.ManualLock = false;
            }
        }
    };

    /**
     * Touch auto-unlock, a round each SCAN_PERIOD + 1 s while the app runs (MyApp posts the
     * first): with no BLE job under way, the next lock of MyApp.getAllAutoLock_Touch is scanned for
     * ("AutoUnlock", not manual), its TimeCount counting the rounds, which AutoScan.Match reads.
     */
    public static Runnable ScanTouch = new Runnable() {
        private int next = 0;

        @Override
        public void run() {
            mHandler_ScanBLE.postDelayed(this, AutoScan_21.SCAN_PERIOD + 1000);
            String[] touch = MyApp.getAllAutoLock_Touch;
            // nor while the add-lock page waits for its lock (an NFC tap pairs it)
            if (touch == null || touch.length == 0 || MyApp.BLE_Block || MyApp.IsAutoScan || GlobalVar.ble_Comm.equals("Pairing")
                    || !GlobalVar.BLE_DisConnected || !BluetoothLeService.SessionDone)
                return;
            String DID = touch[next++ % touch.length];
            int pos = MyApp.LockMac.DID_Str.indexOf(DID);
            if (pos < 0)
                return;
            MyApp.LockMac.TimeCount.set(pos, MyApp.LockMac.TimeCount.get(pos) + 1);
            new ClearGlobal_Var();
            new AutoScan_21(false, DID, "AutoUnlock");
        }
    };

    public Log_Service() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Writes the lock's log (tbLog_DID) as CSV to GlobalVar.imagePhth + "Logs/" + fileName on
     * external storage, the rows the log page shows, each with its time, user and event as the
     * page tells them, and returns that path relative to the external storage root.
     */
    public String WriteLogFile(String fileName, String DID_Str, LogList page) {
        String path = GlobalVar.imagePhth.substring(1) + "Logs/" + fileName;
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();

        Cursor cursor = Infos.singleton().W_db_Open("Run", "select * from tbLog_" + DID_Str + " order by SN", null, page.getActivity(), true, null, "");
        try {
            FileWriter writer = new FileWriter(file);
            writer.write("Time,User,Event\n");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String event = page.LogEvent(cursor.getInt(3));
                if (event.equals("") || LogList.Hidden(cursor.getInt(3)))
                    continue;
                String user = page.LogName(cursor);
                user = user == null ? "" : user.replace("\"", "\"\"");
                writer.write(MyApp.mSDF.format(new Date(page.ShowTime(cursor.getLong(1)))) + ",\"" + user + "\",\"" + event.replace("\"", "\"\"") + "\"\n");
            }
            writer.close();
        } catch (IOException e) {
            new LogException(e, "WriteLogFile()");
        }
        cursor.close();
        return path;
    }
}
