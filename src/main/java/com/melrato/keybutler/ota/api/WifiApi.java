package com.melrato.keybutler.ota.api;

import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.HashMap;

import static com.melrato.keybutler.ota.model.Result.*;

public class WifiApi extends Base {
    /**
     * What the account's gateways sent up and the app has not marked read. BECOME_GHOST when the
     * server no longer knows the token.
     */
    public static ResultWithData<Uplink[]> getUplinkData(String token) {
        Https.SimpleHttpResponse response = get("/api/wifi/uplink/", token);
        if (response != null && response.statusMessage.contains("UNAUTHORIZED"))
            return new ResultWithData<>(BECOME_GHOST, null);

        Result result = dumpResult(response, 200);
        if (result != SUCCESS)
            return new ResultWithData<>(result, null);
        return new ResultWithData<>(result, Json.toObject(response.data, Uplink[].class));
    }

    /**
     * Hands the queued gateway commands to the server, which relays each to its gateway; a lock's
     * answer comes back later as an uplink.
     */
    public static Result sendDownlinks(String token, Downlink[] downlinks) {
        return dumpResult(post("/api/wifi/downlink/", token, Json.toString(downlinks)), 201);
    }

    public static Result setEventAsRead(String token, int id) {
        return dumpResult(post("/api/wifi/uplink/" + id + "/read/", token, new HashMap<String, Object>()), 204);
    }
}
