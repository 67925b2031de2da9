/*
 * Shared HTTP helpers for the API classes. Each call prefixes a path with the production or test
 * backend domain, picked by isProduction, and forwards it to Https with an optional token.
 * Subclasses send requests through these static methods. They then pass the response to dumpResult
 * to get a Result code, or to dumpStringData to read one string field from the JSON body.
 */
package com.melrato.keybutler.ota.api;

import com.google.gson.JsonObject;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.util.Json;
import com.melrato.keybutler.util.network.Https;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;

import static com.melrato.keybutler.ota.model.Result.*;

public class Base {
    /**
     * Copied from Config when Base initializes, so a later change to Config.isProduction is not
     * seen unless this field is set as well.
     */
    public static boolean isProduction = Config.isProduction;
    final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    static String getDomain() {
        return isProduction ? Config.BACKEND_DOMAIN_PRODUCTION : Config.BACKEND_DOMAIN_TESTBED;
    }


    /**
     * Sends the request with a null token.
     */
    static Https.SimpleHttpResponse get(String absolutePath) {
        return get(absolutePath, null);
    }

    public static Https.SimpleHttpResponse get(String absolutePath, String token) {
        Https.SimpleHttpResponse data = Https.get(getDomain() + absolutePath, token);
        // Appends a timestamped line to a text file after every GET, whatever the response was.
        file_stream.writeText_continue("Info1", "sign.txt",
                "After Https.get(fullUrl, token), " + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        return data;
    }

    /**
     * The URL is used as given, with no domain prefix.
     */
    static Https.SimpleHttpResponse getByAbsolutePath(String fullUrl, String token) {
        return Https.get(fullUrl, token);
    }

    static Https.SimpleHttpResponse post(String absoluteUrl, Map<String, ? extends Object> map) {
        return post(absoluteUrl, null, map);
    }

    static Https.SimpleHttpResponse post(String absoluteUrl, String json) {
        return post(absoluteUrl, null, json);
    }

    public static Https.SimpleHttpResponse post(String absoluteUrl, String token, Map<String, ? extends Object> map) {
        String data_orgin = Json.toString(map);
        String data = data_orgin;
        // When the JSON mentions "access_right" but has no "items" and no "[", every "]" is
        // removed. For example, {"access_right":"a]"} becomes {"access_right":"a"}.
        if (data_orgin.contains("access_right") && !data_orgin.contains("items") && !data_orgin.contains("[")) {
            data = data_orgin.replace("]", "");
        }
        return Https.post(getDomain() + absoluteUrl, token, data);
    }

    static Https.SimpleHttpResponse post(String absoluteUrl, String token, String json) {
        return Https.post(getDomain() + absoluteUrl, token, json);
    }

    static Https.SimpleHttpResponse delete(String absoluteUrl, String token) {
        return Https.delete(getDomain() + absoluteUrl, token);
    }

    static Https.SimpleHttpResponse put(String absoluteUrl, String token, Map<String, ? extends Object> map) {
        return Https.put(getDomain() + absoluteUrl, token, Json.toString(map));
    }

    static Https.SimpleHttpResponse patch(String absoluteUrl, String token, Map<String, ? extends Object> map) {
        // Same domain prefix and JSON body as put, sent through a different Https call.
        return Https.postWhileOverridingPatch(getDomain() + absoluteUrl, token, Json.toString(map));
    }


    /**
     * Checks run in this order: a null response gives CONNECTION_FAILED, the exact successCode
     * gives SUCCESS, and 500 gives SERVER_CRASHED. A status message of "BAD REQUEST" or a 403
     * gives ABORT_ACTION, and anything else, such as 401 or 404, gives CONNECTION_FAILED. The
     * calling thread's priority is lowered first and stays lowered after return.
     */
    public static Result dumpResult(Https.SimpleHttpResponse response, int successCode) {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        if (response == null)
            return CONNECTION_FAILED;

        if (response.statusCode == successCode)
            return SUCCESS;

        if (response.statusCode == 500)
            return SERVER_CRASHED;

        if (response.statusMessage.equals("BAD REQUEST"))
            return ABORT_ACTION;

        if (response.statusCode == 403)
            return ABORT_ACTION;

        return CONNECTION_FAILED;
    }

    /**
     * Returns null and logs the exception when the body is not JSON or the field is missing,
     * because get(name) then yields null and getAsString throws.
     */
    static String dumpStringData(Https.SimpleHttpResponse response, String name) {
        try {
            JsonObject data = Json.toJsonObject(response.data);
            return data.get(name).getAsString();
        } catch (Exception e) {
            new LogException(e);
        }
        return null;
    }

    /**
     * Solve the OTA URL encoding problem with spaces
     */
    static String encodeToUrl(String before) {
        try {
            // URLEncoder writes a space as "+", so "a b" becomes "a+b" and then "a%20b". A literal
            // plus is already encoded as "%2B" and is not touched by the replace.
            return URLEncoder.encode(before, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            new LogException(e);
            // UTF-8 is a charset every Java platform must support, so this branch is not
            // reached in practice.
            throw new RuntimeException("Should not happen.");
        }
    }

    /**
     * Behaves the same as the three-argument post that takes a JSON string.
     */
    static Https.SimpleHttpResponse post_log(String absoluteUrl, String token, String json) {
        return Https.post(getDomain() + absoluteUrl, token, json);
    }
}
