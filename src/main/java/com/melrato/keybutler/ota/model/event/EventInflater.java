package com.melrato.keybutler.ota.model.event;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.melrato.keybutler.util.Json;

/**
 * Rebuilds an Event of the right class from its JSON, by its op.
 */
public class EventInflater {
    /**
     * The event of the cursor's current row (a VisibleEventKeeper row).
     */
    public static Event inflateFromDB(Context context, Cursor cursor) {
        String op = cursor.getString(cursor.getColumnIndexOrThrow("op"));
        Event event = Json.toObject(cursor.getString(cursor.getColumnIndexOrThrow("data")), typeOf(op));
        event.read = cursor.getInt(cursor.getColumnIndexOrThrow("is_read")) == 1;
        event.mContext = context;
        return event;
    }

    /**
     * An event as the server or Json.toString wrote it. An op not known here gives a plain Event.
     */
    public static Event inflateFromJson(Context context, String json) {
        JsonObject object = Json.toJsonObject(json);
        String op = object.has("op") ? object.get("op").getAsString() : "";
        Event event = Json.toObject(json, typeOf(op));
        event.mContext = context;
        return event;
    }

    static Class<? extends Event> typeOf(String op) {
        switch (op) {
            case Event_NewFirmware.OP:
                return Event_NewFirmware.class;
            case LocalEvent_GPS_Unlock.OP:
                return LocalEvent_GPS_Unlock.class;
            case LocalEvent_AutoUnlock.OP:
                return LocalEvent_AutoUnlock.class;
            case LocalEvent_DenounceLock.OP:
                return LocalEvent_DenounceLock.class;
            case LocalEvent_TempDenial.OP:
                return LocalEvent_TempDenial.class;
            case WifiEvent_SendLogV2.OP:
                return WifiEvent_SendLogV2.class;
            default:
                return Event.class;
        }
    }
}
