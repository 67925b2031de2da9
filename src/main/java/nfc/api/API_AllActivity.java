package nfc.api;

import android.support.v4.app.FragmentActivity;

import com.melrato.ble.quaretor.MyApp;

/**
 * What every page does when it comes to the front.
 */
public class API_AllActivity {

    public API_AllActivity(FragmentActivity fa) {
        MyApp.IsFront = true;
    }
}
