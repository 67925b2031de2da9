/*
 * Two gated log writers: the static one logs at debug level and the instance one at warning level.
 * A null message prints as "null".
 */
package nfc.api.general_fun;

import android.util.Log;

import com.melrato.keybutler.ota.Config;

/**
 * Debug and warning traces, silent unless Config.ENABLE_LOGGING.
 */
public class LogShow {
    public static void Log_Show(String tag, String msg) {
        if (Config.ENABLE_LOGGING)
            Log.d(tag, String.valueOf(msg));
    }

    public void Log_Show_Warm(String tag, String msg) {
        if (Config.ENABLE_LOGGING)
            Log.w(tag, String.valueOf(msg));
    }
}
