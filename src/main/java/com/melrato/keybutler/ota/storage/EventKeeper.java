package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.util.Json;

/**
 * Every event the server has sent, as it came, so that one event is handled only once.
 */
public class EventKeeper {
    static final String TABLE = "Event";

    private static EventKeeper mInstance;
    private final Context mContext;

    private EventKeeper(Context context) {
        mContext = context;
    }

    /**
     * A null context is enough once ota.db has been opened with a real one.
     */
    public static synchronized EventKeeper singleton(Context context) {
        if (mInstance == null)
            mInstance = new EventKeeper(context == null ? null : context.getApplicationContext());
        return mInstance;
    }

    public static String getTableCreationCommand() {
        return "CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_id TEXT UNIQUE NOT NULL, "
                + "op TEXT, "
                + "DID TEXT, "
                + "time INTEGER, "
                + "data TEXT)";
    }

    public boolean contains(String eventId) {
        Cursor c = DatabaseExecutor.singleton(mContext).mDatabase.rawQuery(
                "SELECT _id FROM " + TABLE + " WHERE event_id = ?", new String[]{eventId});
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public boolean add(Event event) {
        return DatabaseExecutor.singleton(mContext).insert(TABLE, toValues(event));
    }

    /** The event's columns that this table and VisibleEvent share. */
    static ContentValues toValues(Event event) {
        ContentValues values = new ContentValues();
        values.put("event_id", event.id);
        values.put("op", event.op);
        values.put("DID", event.DID);
        values.put("time", event.time);
        values.put("data", Json.toString(event));
        return values;
    }
}
