package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrato.keybutler.ota.model.request.PendingRequest;
import com.melrato.keybutler.util.Json;

import java.util.ArrayList;
import java.util.List;

import nfc.api.general_fun.LogException;

/**
 * The requests waiting to reach the server. A row keeps the request's class name and its JSON, how
 * often it has been tried and when it may be tried again.
 */
public class PendingRequestKeeper {
    static final String TABLE = "PendingRequest";

    private static PendingRequestKeeper mInstance;
    private final Context mContext;

    private PendingRequestKeeper(Context context) {
        mContext = context;
    }

    /**
     * A null context is enough once ota.db has been opened with a real one.
     */
    public static synchronized PendingRequestKeeper singleton(Context context) {
        if (mInstance == null)
            mInstance = new PendingRequestKeeper(context == null ? null : context.getApplicationContext());
        return mInstance;
    }

    public static String getTableCreationCommand() {
        return "CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type TEXT NOT NULL, "
                + "data TEXT, "
                + "tries INTEGER DEFAULT 0, "
                + "next_time INTEGER DEFAULT 0, "
                + "created INTEGER)";
    }

    private DatabaseExecutor db() {
        return DatabaseExecutor.singleton(mContext);
    }

    public boolean add(PendingRequest request) {
        ContentValues values = new ContentValues();
        values.put("type", request.getClass().getName());
        values.put("data", Json.toString(request));
        values.put("tries", request.tries);
        values.put("next_time", request.nextTime);
        values.put("created", System.currentTimeMillis());
        DatabaseExecutor db = db();
        synchronized (db) {
            request.rowId = db.mDatabase.insert(TABLE, null, values);
        }
        return request.rowId != -1;
    }

    /**
     * Oldest first. A row whose class cannot be rebuilt is skipped.
     */
    public List<PendingRequest> getAll() {
        List<PendingRequest> requests = new ArrayList<>();
        Cursor c = db().mDatabase.rawQuery("SELECT _id, type, data, tries, next_time FROM " + TABLE + " ORDER BY _id", null);
        while (c.moveToNext()) {
            try {
                Class<? extends PendingRequest> type = Class.forName(c.getString(1)).asSubclass(PendingRequest.class);
                PendingRequest request = Json.toObject(c.getString(2), type);
                request.rowId = c.getLong(0);
                request.tries = c.getInt(3);
                request.nextTime = c.getLong(4);
                request.mContext = mContext;
                requests.add(request);
            } catch (Exception e) {
                new LogException(e, "PendingRequestKeeper.getAll");
            }
        }
        c.close();
        return requests;
    }

    /**
     * Stores the request's tries and next time.
     */
    public void update(PendingRequest request) {
        ContentValues values = new ContentValues();
        values.put("tries", request.tries);
        values.put("next_time", request.nextTime);
        DatabaseExecutor db = db();
        synchronized (db) {
            db.mDatabase.update(TABLE, values, "_id = ?", new String[]{Long.toString(request.rowId)});
        }
    }

    public void delete(PendingRequest request) {
        DatabaseExecutor db = db();
        synchronized (db) {
            db.mDatabase.delete(TABLE, "_id = ?", new String[]{Long.toString(request.rowId)});
        }
    }

    public int getCount() {
        Cursor c = db().mDatabase.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * Drops the queued requests that sync one client (a request class named ...SyncClient...),
     * before a full sync of every client makes them needless.
     */
    public void delete_SyncClient_Pendding() {
        DatabaseExecutor db = db();
        synchronized (db) {
            db.mDatabase.delete(TABLE, "type LIKE ?", new String[]{"%SyncClient%"});
        }
    }
}
