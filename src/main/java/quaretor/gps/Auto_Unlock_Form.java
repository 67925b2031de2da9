package quaretor.gps;

import android.content.Context;

import com.melrato.ble.quaretor.MyApp;

/**
 * The auto-unlock settings of a lock. Kept in the shared preferences "Auto_Unlock_Form", one key
 * per kind and lock.
 */
public class Auto_Unlock_Form {
    static final String PREFS = "Auto_Unlock_Form";

    /**
     * Whether the phone vibrates after an auto-unlock event of that kind ("gps" or "touch") on
     * that lock. On unless it was turned off.
     */
    public static boolean IsVibrate(String kind, String DID) {
        return MyApp.mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("Vibrate_" + kind + "_" + DID, true);
    }
}
