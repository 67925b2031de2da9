package com.melrato.quaretor.tabpage;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.melrato.ble.quaretor.ParamActivity_1;

import nfc.api.GlobalVar;

/**
 * The lock information page. Its statics follow a gateway diagnose: started (1) when the lock
 * is told to test the internet through its gateway, result read (2), or given up after the
 * timeout that the BLE code posts. The lock's page (ParamActivity_1) shows it.
 */
public class a_DeleteableListInfo extends Fragment {

    public static Handler handler_Timing_Diagnose = new Handler(Looper.getMainLooper());

    // 0 none, 1 diagnose running, 2 result read
    public static int Diagnose_State = 0;
    /** The lock whose session set Diagnose_State; only its page shows it. */
    public static String Diagnose_DID = "";

    public static Runnable timer_ClearDiagnose = new Runnable() {
        @Override
        public void run() {
            Diagnose_State = 0;
            GlobalVar.ble_Diagnos = "";
            ParamActivity_1.ShowGW();
        }
    };

    public static void StartGW_Diagnose(int state) {
        Diagnose_State = state;
        ParamActivity_1.ShowGW();
        if (state == 2)
            GlobalVar.ble_Diagnos = "";
    }
}
