package com.melrato.keybutler.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nfc.api.general_fun.LogException;

/**
 * One shared Gson for the cloud bodies, the stored requests and the events.
 */
public class Json {
    private static final Gson gson = new Gson();

    public static String toString(Object object) {
        return gson.toJson(object);
    }

    /**
     * Array classes work too, e.g. toObject("[{...}]", BPSLock[].class).
     */
    public static <T> T toObject(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    /**
     * Returns null when the text is not a JSON object.
     */
    public static JsonObject toJsonObject(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            new LogException(e);
            return null;
        }
    }
}
