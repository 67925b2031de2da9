package com.melrato.quaretor.backup;

import android.content.Context;

import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.api.BackupApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;

import java.util.ArrayList;
import java.util.List;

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
     * Uploads the events that still owe the server a copy, five to create or update and five to
     * delete per batch, until nothing is left or a batch brings no progress (at most 100 batches),
     * once signed in (login "1"). Runs on the calling (worker) thread; the pending-request
     * service calls it.
     */
    public static void backupEvents(Context context) {
        Infos infos = Infos.singleton(context);
        if (!infos.isRegistered() || !infos.getLogin().equals("1"))
            return;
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

    private static boolean anyTaken(BackupResult[] results) {
        for (BackupResult r : results) {
            if (r.exception == null)
                return true;
        }
        return false;
    }
}
