package quaretor.wifi.gateway;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.melrato.ble.quaretor.ParamActivity_1;

/**
 * The gateway list page. Its statics follow a lock being added to a gateway: started (1) when the
 * BLE code has set the lock up for it, and given up after the timeout that the BLE code posts.
 * The lock's page (ParamActivity_1) shows it.
 */
public class Gateway_List extends Fragment {

    public static Handler handler_Timing = new Handler(Looper.getMainLooper());

    // 0 none, 1 adding a lock
    public static int Adding_State = 0;
    /** The lock being added; only its page shows Adding_State. */
    public static String Adding_DID = "";

    public static Runnable timer_ClearAdding = new Runnable() {
        @Override
        public void run() {
            Adding_State = 0;
            ParamActivity_1.ShowGW();
        }
    };

    public static void StartGW_Add(int state) {
        Adding_State = state;
        ParamActivity_1.ShowGW();
    }
}
