/*
 * Client for utility endpoints: server info, netcode lookup, latest-APK check, and access-key
 * generate or cancel. Most calls send the token held by Infos.singleton(). Responses are mapped to
 * ResultWithData, either through dumpResult or through explicit status checks. In the explicit
 * checks, 400 and 403 mean REQUEST_DATA_INVALID, and any other non-200 status or a missing
 * response means CONNECTION_FAILED.
 */
package com.melrato.keybutler.ota.api;

import com.google.common.base.Joiner;
import com.google.gson.JsonObject;
import com.melrato.keybutler.ota.model.APK;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.ServerInfo;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.melrato.keybutler.ota.model.Result.*;

public class UtilityApi extends Base {
    public static ResultWithData<ServerInfo> getServerInfo() {
        Https.SimpleHttpResponse response = get("/api/util/basic_info/",  Infos.singleton().getToken());
        Result result = dumpResult(response, 200);

        if(result == SUCCESS) {
            ServerInfo data = Json.toObject(response.data, ServerInfo.class);
            return new ResultWithData<>(result, data);
        }

        return new ResultWithData<>(result, null);
    }

    /**
     * Builds the query from map entries as key=value joined by "&", in the map's iteration order;
     * for example, {a=1, b=2} gives "?a=1&b=2". Values are not URL-encoded.
     */
    public static ResultWithData<String> getNetcode(String otaUsername, Map<String, Object>input){
        ArrayList<String> items = new ArrayList<>();
        for(Map.Entry<String, Object> entry : input.entrySet()){
            items.add(entry.getKey() + "=" + entry.getValue());
        }
        // otaUsername is passed in the token slot that other calls fill with the stored token.
        Https.SimpleHttpResponse response = get("/api/util/netcode-v2/?" + Joiner.on("&").join(items), otaUsername);
        if(response == null)
            return new ResultWithData<>(CONNECTION_FAILED, null);
        if(response.statusCode == 200) {
            JsonObject jo = Json.toJsonObject(response.data);
            // A 200 body without "netcode" throws to the caller.
            String netcode = jo.get("netcode").getAsString();
            return new ResultWithData<>(SUCCESS, netcode);

        } else if(response.statusCode == 403 || response.statusCode == 400) {
            return new ResultWithData<>(REQUEST_DATA_INVALID, null);
        } else
            return new ResultWithData<>(CONNECTION_FAILED, null);
    }
    public static ResultWithData<APK>checkApp(int major, int minor, int patch, boolean isProduction){
        String url="/api/download/apk/latest/?major=" + major;
        url += "&minor=" + minor;
        url += "&patch=" + patch;
        // The nfc flag is always sent as "True".
        url+="&nfc=True";
        Https.SimpleHttpResponse response = get(url, Infos.singleton().getToken());
        Result result = dumpResult(response, 200);
        if(result == SUCCESS) {
            APK data = Json.toObject(response.data, APK.class);
            return new ResultWithData<>(result, data);
        } else if(response == null || response.statusCode == 404)
            return new ResultWithData<>(SUCCESS, null);
        else
            return new ResultWithData<>(result, null);

    }

    /**
     * Returns null itself, not a ResultWithData, when no response arrives. On 200, "generate"
     * returns the "access_key" field, and any other operation returns an empty string.
     */
    public static ResultWithData<String> Generate_CancelAccessKey(String operation) {
        String token = Infos.singleton().getToken();

        Map<String, String> map = new HashMap<>();
        map.put("action", operation);
        Https.SimpleHttpResponse response = post("/api/account/access-key/", token, map);
        if(response==null)
            return null;

        if(response.statusCode == 200) {
            JsonObject jo = Json.toJsonObject(response.data);
            if(operation.equals("generate") ) {
                String key = jo.get("access_key").getAsString();
                return new ResultWithData<>(SUCCESS, key);
            }
            else
                return new ResultWithData<>(SUCCESS, "");

        } else if(response.statusCode == 403 || response.statusCode == 400) {
            return new ResultWithData<>(REQUEST_DATA_INVALID, null);
        } else
            return new ResultWithData<>(CONNECTION_FAILED, null);

    }
}
