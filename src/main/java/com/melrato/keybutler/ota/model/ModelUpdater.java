package com.melrato.keybutler.ota.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrato.keybutler.ota.api.Base;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

/**
 * Fetches the lock models the server knows: first their version, then, when it is newer than the
 * stored one, all of them. CoreDB.updateModels stores what it got.
 */
public class ModelUpdater {
    /** Where the models and their version are stored. */
    public static final String PREFS = "ota_models";

    private final Context mContext;
    private int mVersion;
    private String mData;

    public ModelUpdater(Context context) {
        mContext = context.getApplicationContext();
    }

    public Result getMetaData() {
        Https.SimpleHttpResponse response = Base.get("/api/model/meta/", Infos.singleton(mContext).getToken());
        Result result = Base.dumpResult(response, 200);
        if (result == Result.SUCCESS)
            mVersion = Json.toJsonObject(response.data).get("version").getAsInt();
        return result;
    }

    public boolean hasNewVersion() {
        return mVersion > getStoredVersion(mContext);
    }

    public Result getAllData() {
        Https.SimpleHttpResponse response = Base.get("/api/model/", Infos.singleton(mContext).getToken());
        Result result = Base.dumpResult(response, 200);
        if (result == Result.SUCCESS)
            mData = response.data;
        return result;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * The models as the server's JSON array.
     */
    public String getData() {
        return mData;
    }

    public static int getStoredVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getInt("version", 0);
    }
}
