package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.ota.model.event.Event_NewFirmware;

import java.util.ArrayList;
import java.util.List;

/**
 * The events the user sees (the "VisibleEventDao"), with what the cloud backup still owes them.
 * need_backup = 1 marks a row whose server copy is behind: to create or update it, or, when
 * is_deleted = 1, to delete it. While backup is on, a deleted event stays hidden as is_deleted
 * until the server has dropped it too.
 */
public class VisibleEventKeeper {
    static final String TABLE = "VisibleEvent";

    private static VisibleEventKeeper mInstance;
    private final Context mContext;
    private boolean mBackupEnabled = true;

    private VisibleEventKeeper(Context context) {
        mContext = context;
    }

    /**
     * A null context is enough once ota.db has been opened with a real one.
     */
    public static synchronized VisibleEventKeeper singleton(Context context) {
        if (mInstance == null)
            mInstance = new VisibleEventKeeper(context == null ? null : context.getApplicationContext());
        return mInstance;
    }

    public static VisibleEventKeeper singleton() {
        return singleton(null);
    }

    public static String getTableCreationCommand() {
        return "CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "event_id TEXT UNIQUE NOT NULL, "
                + "op TEXT, "
                + "DID TEXT, "
                + "time INTEGER, "
                + "is_read INTEGER DEFAULT 0, "
                + "need_backup INTEGER DEFAULT 0, "
                + "is_deleted INTEGER DEFAULT 0, "
                + "data TEXT)";
    }

    private DatabaseExecutor db() {
        return DatabaseExecutor.singleton(mContext);
    }

    private ContentValues toValues(Event event, boolean needBackup) {
        ContentValues values = EventKeeper.toValues(event);
        values.put("is_read", event.read ? 1 : 0);
        values.put("need_backup", needBackup ? 1 : 0);
        values.put("is_deleted", 0);
        return values;
    }

    /**
     * Stores a new event; with backup on, it waits to be uploaded.
     */
    public boolean add(Event event) {
        return db().insertOrReplace(TABLE, toValues(event, mBackupEnabled));
    }

    /**
     * Stores an event restored from the cloud, which the server already has. Gateway firmware
     * events are left out.
     */
    public void add_withoutBackup_noGatewayFW(Event event) {
        if (Event.OP_GATEWAY_FIRMWARE_AVAILABLE.equals(event.op))
            return;
        db().insertOrReplace(TABLE, toValues(event, false));
    }

    public void enableBackup() {
        mBackupEnabled = true;
    }

    public void disableBackup() {
        mBackupEnabled = false;
    }

    /**
     * The visible events, newest first, with _id for a CursorAdapter. The caller closes it.
     */
    public Cursor getAllToCursor(boolean onlyUnread) {
        return db().mDatabase.rawQuery("SELECT _id, event_id, op, DID, time, is_read, data FROM " + TABLE
                + " WHERE is_deleted = 0" + (onlyUnread ? " AND is_read = 0" : "")
                + " ORDER BY time DESC, _id DESC", null);
    }

    public List<String> getAllUnreadIDs() {
        List<String> ids = new ArrayList<>();
        Cursor c = db().mDatabase.rawQuery("SELECT event_id FROM " + TABLE
                + " WHERE is_deleted = 0 AND is_read = 0", null);
        while (c.moveToNext())
            ids.add(c.getString(0));
        c.close();
        return ids;
    }

    public void setAll_UnreadAsRead() {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        if (mBackupEnabled)
            values.put("need_backup", 1);
        DatabaseExecutor db = db();
        synchronized (db) {
            db.mDatabase.update(TABLE, values, "is_deleted = 0 AND is_read = 0", null);
        }
    }

    public void deleteAll() {
        remove(null, null);
    }

    public int getCountForAll() {
        return count("is_deleted = 0");
    }

    public int getCountForUnread() {
        return count("is_deleted = 0 AND is_read = 0");
    }

    /**
     * True when no firmware event for this lock and version is shown yet.
     */
    public boolean IsNewLockFirmware(String DID, String version) {
        for (Event event : query("is_deleted = 0 AND op = ? AND DID = ?",
                new String[]{Event_NewFirmware.OP, DID}, null)) {
            if (version.equals(((Event_NewFirmware) event).fwVersion))
                return false;
        }
        return true;
    }

    public Event[] getSpecificOP_DID_Str(String op) {
        List<Event> events = query("is_deleted = 0 AND op = ?", new String[]{op}, null);
        return events.toArray(new Event[0]);
    }

    /**
     * Drops the events of a lock that was removed.
     */
    public void deleteSpecificDID(String DID) {
        remove("DID = ?", new String[]{DID});
    }

    /**
     * Drops the firmware events of one lock.
     */
    public void deleteSpecificUpdateFirmware(String DID) {
        remove("op = ? AND DID = ?", new String[]{Event_NewFirmware.OP, DID});
    }

    /**
     * Drops every firmware event, once an update is done.
     */
    public void deleteSpecificOperation() {
        remove("op = ?", new String[]{Event_NewFirmware.OP});
    }

    public Event[] getAllCreateOrUpdatable(int max) {
        return query("need_backup = 1 AND is_deleted = 0", null, Integer.toString(max)).toArray(new Event[0]);
    }

    public Event[] getAllDeletable(int max) {
        return query("need_backup = 1 AND is_deleted = 1", null, Integer.toString(max)).toArray(new Event[0]);
    }

    /**
     * The server has taken this event: store it as it is, owing nothing.
     */
    public void updateWithoutBackup(Event event) {
        ContentValues values = toValues(event, false);
        DatabaseExecutor db = db();
        synchronized (db) {
            db.mDatabase.update(TABLE, values, "event_id = ?", new String[]{event.id});
        }
    }

    /**
     * The server has dropped this event: drop the row for good.
     */
    public void deleteWithoutBackup(Event event) {
        DatabaseExecutor db = db();
        synchronized (db) {
            db.mDatabase.delete(TABLE, "event_id = ?", new String[]{event.id});
        }
    }

    /**
     * With backup on, the rows are only hidden and wait for the server to drop them.
     */
    private void remove(String where, String[] args) {
        DatabaseExecutor db = db();
        synchronized (db) {
            SQLiteDatabase database = db.mDatabase;
            if (mBackupEnabled) {
                ContentValues values = new ContentValues();
                values.put("is_deleted", 1);
                values.put("need_backup", 1);
                database.update(TABLE, values, where, args);
            } else {
                database.delete(TABLE, where, args);
            }
        }
    }

    private int count(String where) {
        Cursor c = db().mDatabase.rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + where, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    private List<Event> query(String where, String[] args, String limit) {
        List<Event> events = new ArrayList<>();
        Cursor c = db().mDatabase.query(TABLE, null, where, args, null, null, "time DESC, _id DESC", limit);
        while (c.moveToNext())
            events.add(EventInflater.inflateFromDB(mContext, c));
        c.close();
        return events;
    }
}
