/*
 * Passes debug, info and error messages to android.util.Log only while Config.ENABLE_LOGGING is
 * true; String.valueOf turns a null message into the text "null".
 */
package com.melrato.keybutler.util.debug;

import android.util.Log;

import com.melrato.keybutler.ota.Config;

/**
 * Thin wrapper over android.util.Log, gated by Config.ENABLE_LOGGING.
 */
public class MyLog {
    public static void d(String tag, String msg) {
        if (Config.ENABLE_LOGGING) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (Config.ENABLE_LOGGING) Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (Config.ENABLE_LOGGING) Log.e(tag, String.valueOf(msg));
    }
}
