/*
 * getInstance hands out one shared object, and init makes it the process-wide default handler. A
 * crash is then logged and passed on to whatever handler was the default before init, if there was
 * one.
 */
package nfc.api.general_fun;

import android.content.Context;

/**
 * Records an uncaught exception through LogException, then hands it to the handler that was
 * installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void init(Context ctx) {
        mContext = ctx;
        // Without this check, a second init would store this object as its own earlier handler,
        // and every crash would loop back into uncaughtException.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        new LogException(ex, "uncaughtException(" + thread.getName() + ")");
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
