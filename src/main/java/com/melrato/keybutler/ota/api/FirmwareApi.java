package com.melrato.keybutler.ota.api;

import android.content.Context;

import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.SimpleFirmware;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

public class FirmwareApi extends Base {
    /**
     * The newest firmware for the lock's model (programmerId is the DID's first 4 hex digits), or
     * null when the server has none or cannot be reached.
     */
    public static SimpleFirmware getLatestFirmware(String programmerId, String DID, Context context) {
        Https.SimpleHttpResponse response = get("/api/firmware/latest/?programmer_id=" + programmerId + "&DID=" + DID,
                Infos.singleton(context).getToken());
        if (dumpResult(response, 200) != Result.SUCCESS)
            return null;
        return Json.toObject(response.data, SimpleFirmware.class);
    }
}
