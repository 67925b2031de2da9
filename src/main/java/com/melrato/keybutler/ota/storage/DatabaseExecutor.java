/*
 * Holds the single SQLite connection to ota.db for the OTA storage classes. The first singleton
 * call creates the helper and opens a writable database. Opening it creates the event,
 * pending-request and visible-event tables on first use, or runs DatabaseMigrator when the stored
 * version is below 3. The write helpers are synchronized on the instance and return false after
 * logging a failure, while query returns null.
 */
package com.melrato.keybutler.ota.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrato.keybutler.util.debug.MyLog;

import nfc.api.general_fun.LogException;

class DatabaseExecutor extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseExecutor";
    private static DatabaseExecutor mInstance = null;

    private static final int    DB_VERSION = 3;
    private static final String DB_NAME = "ota.db";

    private Context           mContext;
    SQLiteDatabase    mDatabase;

    private DatabaseExecutor(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Reopens the database if deleteDB has set it to null. The first caller's context is kept for
     * deleteDB.
     */
    static synchronized DatabaseExecutor singleton(Context context){
        if(mInstance == null){
            mInstance = new DatabaseExecutor(context);
        }

        if(mInstance.mDatabase == null){
            mInstance.mDatabase = mInstance.getWritableDatabase();
        }

        if(mInstance.mContext == null){
            mInstance.mContext = context;
        }

        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        MyLog.i(TAG, "onCreate()");

        database.execSQL(EventKeeper.getTableCreationCommand());
        database.execSQL(PendingRequestKeeper.getTableCreationCommand());
        database.execSQL(VisibleEventKeeper.getTableCreationCommand());
    }

    @Override
    public void onUpgrade(SQLiteDatabase database,
                          int oldVersion,
                          int newVersion) {

        MyLog.i(TAG, "onUpgrade(), oldVersion = " + oldVersion + ", newVersion = " + newVersion);

        new DatabaseMigrator(database, oldVersion, newVersion).migrate();
    }

    /**
     * After this, the next singleton call opens a fresh writable database, which runs onCreate and
     * rebuilds all three tables.
     */
    synchronized void deleteDB(){
        mDatabase.close();
        mDatabase = null;
        mContext.deleteDatabase(DB_NAME);
    }


    synchronized boolean insert(String tableName, ContentValues contentValues){
        try{
            long result = mDatabase.insert(tableName, null, contentValues);
            // SQLiteDatabase.insert reports failure as -1, which becomes false here.
            return result != -1;
        }catch(Exception e){
            new LogException(e, "insert");
            return false;
        }
    }

    synchronized boolean insertOrReplace(String tableName, ContentValues contentValues){
        try{
            // replace removes any row that conflicts on a unique key before it inserts.
            long result = mDatabase.replace(tableName, null, contentValues);
            return result != -1;
        }catch(Exception e){
            new LogException(e, "insertOrReplace");
            return false;
        }
    }

    synchronized boolean delete(String tableName, String where){
        try{
            // Returns true whenever the statement runs, even if no row matched; a null where
            // deletes every row.
            mDatabase.delete(tableName, where, null);
            return true;
        }catch(Exception e){
            new LogException(e, "delete");
            return false;
        }
    }

    /**
     * This method is not synchronized. The caller owns the returned cursor, must close it, and
     * must handle null on failure.
     */
    Cursor query(String sql){
        try{
            return mDatabase.rawQuery(sql, null);
        }catch(Exception e){
            new LogException(e, "query");
            return null;
        }
    }

}
