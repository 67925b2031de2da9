package com.melrato.quaretor.backup;

import android.content.Context;
import android.database.Cursor;

import com.melrato.ble.quaretor.MyApp;

import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.api.BackupApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

import java.util.ArrayList;
import java.util.List;

import nfc.api.general_fun.LogException;
import quaretor.server.backup.Upload_Convert;

/**
 * Collects the items of one upload (OTABackupManager.addBackupItems fills it) and sends them to
 * the server in one batch. Each item says what to do ("create_or_update" or "delete"), the model
 * class (its server table), the row and the backupNum the answer refers to.
 */
public class BackupUploader {
    public static final String CREATE_OR_UPDATE = "create_or_update";
    public static final String DELETE = "delete";

    private final List<JsonObject> mItems = new ArrayList<>();

    public void createOrUpdate(BackupModel item, int backupNum) {
        add(CREATE_OR_UPDATE, item, backupNum);
    }

    public void delete(BackupModel item, int backupNum) {
        add(DELETE, item, backupNum);
    }

    private void add(String action, BackupModel item, int backupNum) {
        JsonObject o = new JsonObject();
        o.addProperty("num", backupNum);
        o.addProperty("action", action);
        o.addProperty("model", item.getClass().getSimpleName());
        o.add("data", Json.toJsonObject(Json.toString(item)));
        mItems.add(o);
    }

    public int size() {
        return mItems.size();
    }

    public ResultWithData<BackupResult[]> upload(String token) {
        return BackupApi.upload(token, mItems);
    }

    /**
     * Uploads the locks marked for the backup (backupLocks), then the events that still owe the
     * server a copy, five to create or update and five to delete per batch, until nothing is left
     * or a batch brings no progress (at most 100 batches), once signed in (login "1"). Runs on the
     * calling (worker) thread; the pending-request service calls it.
     */
    public static void backupEvents(Context context) {
        Infos infos = Infos.singleton(context);
        if (!infos.isRegistered() || !infos.getLogin().equals("1"))
            return;
        backupLocks(infos);
        for (int batch = 0; batch < 100; batch++) {
            OTABackupManager manager = new OTABackupManager();
            BackupUploader uploader = new BackupUploader();
            manager.addBackupItems(uploader);
            if (uploader.size() == 0)
                return;
            ResultWithData<BackupResult[]> result = uploader.upload(infos.getToken());
            manager.handleBackupResult(result);
            if (result.result != Result.SUCCESS || !anyTaken(result.data))
                return;
        }
    }

    /**
     * Uploads each lock marked in tbTempBackup (ParamActivity_1.MakeDeviceChange) as the rows the
     * restore reads for it, one batch per lock, and clears its mark once the server took them all.
     */
    private static void backupLocks(Infos infos) {
        Cursor c = infos.W_db_Open("Run", "SELECT DISTINCT DID_Str FROM tbTempBackup", null, MyApp.mContext, true, null, "");
        List<String> locks = new ArrayList<>();
        for (int i = 0; c.moveToPosition(i); i++)
            locks.add(c.getString(0));
        c.close();
        for (String DID : locks) {
            BackupUploader uploader = new BackupUploader();
            try {
                new Upload_Convert().AddLock(DID, uploader);
            } catch (Exception e) {
                new LogException(e);
                continue;
            }
            ResultWithData<BackupResult[]> result = uploader.upload(infos.getToken());
            boolean taken = result.result == Result.SUCCESS;
            for (int i = 0; taken && i < result.data.length; i++)
                taken = result.data[i].exception == null;
            if (taken)
                infos.W_db_Open("Delete", "Delete FROM tbTempBackup where DID_Str= ?", new String[]{DID}, MyApp.mContext, false, null, "");
        }
    }

    private static boolean anyTaken(BackupResult[] results) {
        for (BackupResult r : results) {
            if (r.exception == null)
                return true;
        }
        return false;
    }
}
