/*
 * Shared static state for a BLE test status screen: two main-looper handlers, a cycle value, a
 * response counter and the single status view. RefreshUI_BLE_Test is a runnable built with a state
 * text and a success flag; it counts successes and shows the state with the running count.
 * onDestroy drops pending keep-connect work and clears the view reference.
 */
package ble_test;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * The BLE test screen: connects to the lock again and again (job ""), every ConnectCycleValue
 * seconds, and shows the last state.
 */
public class Main_Test extends Activity {

    public static Handler mHandler_Status_BLE_Test = new Handler(Looper.getMainLooper());
    public static Handler mHandler_KeepConnect_BLE_Test = new Handler(Looper.getMainLooper());
    public static int ConnectCycleValue = 5;
    /**
     * Only runs built with ok true add to it. Nothing here resets it, so the count carries over to
     * later instances in the same process.
     */
    public static int ResponseCount = 0;

    private static TextView tv_status;

    public static class RefreshUI_BLE_Test implements Runnable {
        private final String state;
        private final boolean ok;

        public RefreshUI_BLE_Test(String state, boolean ok) {
            this.state = state;
            this.ok = ok;
        }

        @Override
        public void run() {
            if (ok)
                ResponseCount++;
            // The view is null before onCreate and after onDestroy. A late run then only counts.
            if (tv_status != null)
                tv_status.setText(state + " (" + ResponseCount + ")");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tv_status = new TextView(this);
        setContentView(tv_status);
    }

    @Override
    protected void onDestroy() {
        mHandler_KeepConnect_BLE_Test.removeCallbacksAndMessages(null);
        tv_status = null;
        super.onDestroy();
    }
}
