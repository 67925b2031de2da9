package nfc.api.general_fun;

import android.util.Log;

/**
 * Records a caught exception in the app log. Used for its side effect only; it writes through
 * android.util.Log and not through file_stream, whose catch blocks log back here.
 */
public class LogException {
    private static final String TAG = "LogException";

    public LogException(Throwable e) {
        this(e, "");
    }

    public LogException(Throwable e, String where) {
        try {
            Log.e(TAG, where, e);
        } catch (Throwable ignored) {
        }
    }
}
