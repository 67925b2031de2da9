package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.controller.Controllers;
import com.melrato.keybutler.ota.controller.EventListController;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.Uplink;

import java.util.ArrayList;
import java.util.HashMap;

import com.melrato.quaretor.tabpage.QuaretorMain_1;

import nfc.api.API_DBHelper;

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

    /**
     * Keeps a lock's answer that came up through its gateway as a tbWifi_Response row. The data
     * is hex: 0-25 the rolling number, 26-27 the command code, 28-35 the lock sequence (big
     * endian). SUCCESS only when it was stored, so that the caller marks it read.
     */
    public Result gotUplinkData(Uplink uplink) {
        if (uplink.DID == null || uplink.data == null || uplink.data.length() < 36)
            return Result.REQUEST_DATA_INVALID;
        ContentValues values = new ContentValues();
        values.put("DID_Str", uplink.DID);
        values.put("CommCode", uplink.data.substring(26, 28));
        values.put("RollingNO", uplink.data.substring(0, 26));
        values.put("LockSEQ", Long.parseLong(uplink.data.substring(28, 36), 16));
        long row = API_DBHelper.getInstance(mContext).getWritableDatabase().insert("tbWifi_Response", null, values);
        return row == -1 ? Result.CONNECTION_FAILED : Result.SUCCESS;
    }

    /**
     * The server no longer knows this account: its events and queued requests (ota.db) go.
     */
    public Result selfBecomeGhost() {
        DatabaseExecutor.singleton(mContext).deleteDB();
        return Result.SUCCESS;
    }

    /**
     * Keeps the lock models the updater fetched, with their version.
     */
    public void updateModels(ModelUpdater modelUpdater) {
        mContext.getSharedPreferences(ModelUpdater.PREFS, Context.MODE_PRIVATE).edit()
                .putInt("version", modelUpdater.getVersion())
                .putString("models", modelUpdater.getData())
                .apply();
    }

    /** Drops the cached lock list, so that it is rebuilt before it is shown again. */
    public static void Null_dataA_temp() {
        dataA_temp = null;
    }

    /**
     * Refreshes the screen after a change. action "" is the event list and its badges; the others
     * ("Refresh", "Unlock_Refresh", "Client_Refresh", "Pairing_Finish", "WifiScan",
     * "AddClient_Result", "ConnectFail") come after the locks or their clients changed: the
     * lock list is then read again from the database (MyApp.getLock drops the cached rows).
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
                MyApp.getLock();
            }
            QuaretorMain_1.RefreshList();
            if (Controllers.eventList != null) {
                Controllers.eventList.refreshForNewEvent();
                EventListController.UpdateUI();
            }
        }
    }
}
