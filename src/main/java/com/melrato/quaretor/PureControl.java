package com.melrato.quaretor;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.alarmTimer.AutoScan;
import com.melrato.quaretor.alarmTimer.AutoScan_21;
import com.melrato.quaretor.data_handle.Auth_data;
import com.melrato.quaretor.data_handle.BLE_UpdateData;
import com.melrato.quaretor.data_handle.GetBLE_Service;
import com.melrato.quaretor.data_handle.a_getActionCode_Unlock;
import com.melrato.quaretor.data_handle.ble_protocal.ble_pairing;

import nfc.api.API_MimeTypeParse;
import nfc.api.GlobalVar;
import nfc.api.IdoDep_Access;
import nfc.api.IdoDep_Interface;
import nfc.api.general_fun.LogException;
import nfc.api.general_fun.LogShow;

/**
 * The BLE session: starts a job on a lock (scan, connect), sends its first command when the link
 * is ready, and ends or cancels it.
 */
public class PureControl {

    /** Watchdog ticks (seconds) since the last complete frame. */
    public static int nowCount = 0;
    /** A session with no complete frame for this many ticks is ended. */
    public static int TIMEOUT = 10;
    public static boolean goMonitor = false;
    public static boolean MsgMonitor = false;

    private static PureControl instance;
    private static final Handler monitor = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final Context app = MyApp.mContext;

    public PureControl(Context context) {
        mContext = context == null ? MyApp.mContext : context;
    }

    public static synchronized PureControl getInstance(Context context) {
        // one per running app
        if (instance == null || instance.app != MyApp.mContext)
            instance = new PureControl(context);
        return instance;
    }

    public static void PrintState(String where) {
        LogShow.Log_Show("PureControl", where + ": ble_Comm=" + GlobalVar.ble_Comm + ", ActMode=" + GlobalVar.ActMode
                + ", goFlow=" + GlobalVar.goFlow + ", BLE_DisConnected=" + GlobalVar.BLE_DisConnected
                + ", ble_State=" + GlobalVar.ble_State + ", nowCount=" + nowCount);
    }

    /** The unlock button: unlocks GlobalVar.OpenLock_DID (or the only stored lock). */
    public void OnLargeClick(View v) {
        String DID_Str = GlobalVar.OpenLock_DID;
        if ((DID_Str == null || DID_Str.equals("")) && MyApp.LockMac != null && MyApp.LockMac.DID_Str.size() > 0)
            DID_Str = MyApp.LockMac.DID_Str.get(0);
        if (DID_Str == null || DID_Str.equals(""))
            return;
        OnDisconnectClick("OnLargeClick");
        new ClearGlobal_Var();
        nowCount = 0;
        goMonitor = true;
        StartScan(DID_Str, "Unlock");
    }

    /** The next cycle of the BLE test screen: the same lock, job "". */
    public void OnBLE_Test() {
        new ClearGlobal_Var();
        nowCount = 0;
        StartScan(GlobalVar.OpenLock_DID, "");
    }

    /** A manual scan for the lock DID_Str, with the scanner of this API level, for the job bleComm. */
    public static void StartScan(String DID_Str, String bleComm) {
        GlobalVar.ManualLock = true;
        if (Build.VERSION.SDK_INT >= 21)
            new AutoScan_21(true, DID_Str, bleComm);
        else
            new AutoScan(true, DID_Str, bleComm);
    }

    /** Opens the link to the lock found by the scanner. */
    public void Connect(ParseAdvertise.Advertise_Str adv, String DID_Str, String bleComm) {
        if (!bleComm.equals("Pairing"))
            GlobalVar.OpenLock_DID = DID_Str;
        GlobalVar.ble_Comm = bleComm;
        BluetoothLeService svc = BluetoothLeService.getInstance(mContext);
        if (!svc.connect(adv.device, bleComm, "", GlobalVar.Pairing_DID, adv)) {
            PrintState("Connect failed");
            GlobalVar.ble_Comm = "";
        }
    }

    /**
     * The link is ready: sets the lock's MIME type and protocol, then sends the job's first
     * command, the pair-in for "Pairing" and the auth request otherwise.
     */
    public void StartSession(BluetoothLeService svc, String bleComm, ParseAdvertise.Advertise_Str adv) {
        GlobalVar.Get_byte = null;
        GlobalVar.Transfer_byte = null;
        GlobalVar.ble_Done = false;
        GlobalVar.unlock_start = System.currentTimeMillis();
        nowCount = 0;
        try {
            if (bleComm.equals("Pairing")) {
                API_MimeTypeParse.getMimeType(adv.Model);
                if (!API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, adv.Model, mContext)) {
                    OnDisconnectClick("Unsupported lock");
                    return;
                }
                GlobalVar.ActMode = "Pairing";
                GlobalVar.Transfer_byte = ByteWrape.BLE_Send(new ble_pairing().PairingIn_BLE(mContext));
            } else {
                String DID_Str = GlobalVar.OpenLock_DID;
                API_MimeTypeParse.getMimeType(DID_Str);
                if (!API_MimeTypeParse.ParseMimeType(GlobalVar.MimeType, DID_Str, mContext)) {
                    OnDisconnectClick("Unsupported lock");
                    return;
                }
                if (bleComm.equals("Unlock") || bleComm.equals("AutoUnlock"))
                    GlobalVar.ActionCode_lock = new a_getActionCode_Unlock().GetActionCode(DID_Str);
                Cursor c = Infos.singleton().W_db_Open("Run", "SELECT * FROM tbDeviceList where DID_Str=?",
                        new String[]{DID_Str}, mContext, true, null, "");
                if (c.getCount() == 0) {
                    c.close();
                    OnDisconnectClick("Unknown lock");
                    return;
                }
                Auth_data.FirstTime = true;
                byte[] ndef = IdoDep_Interface.SendAuth_Request(c, false, new byte[]{1}, mContext);
                GlobalVar.ActMode = bleComm.equals("FW_Update") || bleComm.equals("Command_FW_Keep") ? "StartFW" : "Auth";
                GlobalVar.Transfer_byte = ByteWrape.BLE_Send(IdoDep_Access.TransceiveTag(IdoDep_Access.Wrap_NDEF(ndef)));
            }
        } catch (Exception e) {
            new LogException(e);
            OnDisconnectClick("StartSession");
            return;
        }
        GlobalVar.goFlow = true;
        goMonitor = true;
        monitor.removeCallbacks(Watchdog);
        monitor.postDelayed(Watchdog, 1000);
        GetBLE_Service.BLE_Service_Without_Single(BluetoothLeService.UUID_Pair_Service, BluetoothLeService.UUID_Pair_Characteristic, svc);
    }

    /**
     * Ticks each second while a session is open. The lock not answering for TIMEOUT ticks (or a
     * step that waits for nothing more) ends the session: message 2 when the lock had answered
     * (BLE_UpdateData sets ble_Done), 49 when it never did.
     */
    private static final Runnable Watchdog = new Runnable() {
        @Override
        public void run() {
            if (!GlobalVar.goFlow || GlobalVar.BLE_DisConnected)
                return;
            if (++nowCount < TIMEOUT) {
                monitor.postDelayed(this, 1000);
                return;
            }
            PrintState("Watchdog");
            boolean answered = GlobalVar.ble_Done;
            getInstance(MyApp.mContext).AllClear("Timeout");
            if (!GlobalVar.ble_Comm.equals("Only_Silent"))
                BLE_UpdateData.Show_Msg(answered ? 2 : 49);
        }
    };

    /** Drops the GATT link; reason goes to the log. */
    public void OnDisconnectClick(String reason) {
        PrintState("OnDisconnectClick " + reason);
        GlobalVar.goFlow = false;
        BluetoothLeService svc = BluetoothLeService.getInstance(mContext);
        svc.disconnect();
        svc.close();
    }

    /** Closes the link and resets the session's state (the job's result, ErrorStatus, is kept). */
    public void AllClear(String reason) {
        OnDisconnectClick("AllClear " + reason);
        GlobalVar.ActMode = "";
        GlobalVar.Get_byte = null;
        GlobalVar.Transfer_byte = null;
        GlobalVar.ManualLock = false;
        GlobalVar.Re_Connecting = "";
        GlobalVar.GoScan = 0;
        GlobalVar.MonitorCount = 0;
        goMonitor = false;
        MsgMonitor = false;
        nowCount = 0;
    }
}
