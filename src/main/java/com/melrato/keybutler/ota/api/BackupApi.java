package com.melrato.keybutler.ota.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.model.Page;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;
import com.melrato.quaretor.backup.BackupResult;

import java.util.List;
import java.util.Locale;

import static com.melrato.keybutler.ota.model.Result.*;

public class BackupApi extends Base {
    /**
     * The number of rows the account has backed up, over every table.
     */
    public static ResultWithData<Integer> getTotalCount(String token) {
        Https.SimpleHttpResponse response = get("/api/backup/count/", token);
        Result result = dumpResult(response, 200);
        if (result != SUCCESS)
            return new ResultWithData<>(result, null);
        return new ResultWithData<>(result, Json.toJsonObject(response.data).get("count").getAsInt());
    }

    /**
     * One page of one table, named by its model class (e.g. "BPSClient"). Pages start at 1.
     */
    public static ResultWithData<Page> download(String token, String className, int page) {
        Https.SimpleHttpResponse response = get("/api/backup/" + className.toLowerCase(Locale.US) + "/?page=" + page, token);
        Result result = dumpResult(response, 200);
        if (result != SUCCESS)
            return new ResultWithData<>(result, null, response == null ? null : response.data);
        return new ResultWithData<>(result, Json.toObject(response.data, Page.class));
    }

    /**
     * Sends one batch of backup items ({"items": [...]}, as BackupUploader builds them). The server
     * answers with one {num, exception} per item.
     */
    public static ResultWithData<BackupResult[]> upload(String token, List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items)
            array.add(item);
        JsonObject body = new JsonObject();
        body.add("items", array);
        Https.SimpleHttpResponse response = post("/api/backup/upload/", token, body.toString());
        Result result = dumpResult(response, 200);
        if (result != SUCCESS)
            return new ResultWithData<>(result, null, response == null ? null : response.data);
        return new ResultWithData<>(result, Json.toObject(response.data, BackupResult[].class));
    }
}
