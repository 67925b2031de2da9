// Stand-in for the JPush SDK (cn.jpush.android.api.JPushInterface). No push service runs here:
// it only hands out a registration id, made once per install and kept, as the real SDK does
// after registering. Nothing is ever pushed to it.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class JPushInterface {
    private static final String PREFS = "jpush_standin";

    public static synchronized String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            byte[] bytes = new byte[10];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
                sb.append(String.format("%02x", b & 0xff));
            id = sb.substring(0, 19);
            prefs.edit().putString("registration_id", id).apply();
        }
        return id;
    }
}
