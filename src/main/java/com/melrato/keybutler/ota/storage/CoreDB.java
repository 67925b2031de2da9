package com.melrato.keybutler.ota.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import com.melrato.quaretor.tabpage.QuaretorMain_1;

/**
 * The local store's side of the cloud and the screens: what the lock list shows is cached here,
 * and RefreshUI is posted to MyApp.handler_event_UI after a change.
 */
public class CoreDB {
    private static CoreDB mInstance = null;

    /** The rows the lock list shows, null when they must be rebuilt from the database. */
    public static ArrayList<HashMap<String, Object>> dataA_temp = null;

    private Context mContext;

    private CoreDB(Context context) {
        mContext = context;
    }

    /** The first context is kept. */
    public static synchronized CoreDB singleton(Context context) {
        if (mInstance == null) {
            mInstance = new CoreDB(context);
        }
        return mInstance;
    }

    /** Drops the cached lock list, so that it is rebuilt before it is shown again. */
    public static void Null_dataA_temp() {
        dataA_temp = null;
    }

    /**
     * Refreshes the screen after a change. action "" is the event list and its badges; the others
     * ("Refresh", "Unlock_Refresh", "Client_Refresh", "Pairing_Finish", "WifiScan",
     * "AddClient_Result", "ConnectFail") come after the locks or their clients changed.
     */
    public static class RefreshUI implements Runnable {
        private final String action;
        private final boolean flag;

        public RefreshUI(String action, boolean flag) {
            this.action = action;
            this.flag = flag;
        }

        @Override
        public void run() {
            if (!action.equals("")) {
                Null_dataA_temp();
            }
            QuaretorMain_1.RefreshList();
            // The event list controller is not in the build yet; its refresh for action goes here.
        }
    }
}
