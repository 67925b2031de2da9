package com.melrato.keybutler.ota.storage;

import android.database.sqlite.SQLiteDatabase;

import com.melrato.keybutler.util.debug.MyLog;

/**
 * Brings ota.db up to DatabaseExecutor's version. What the tables held before version 3 is not
 * known, so an older file loses its rows: the three tables are dropped and made again.
 */
class DatabaseMigrator {
    private static final String TAG = "DatabaseMigrator";

    private final SQLiteDatabase mDatabase;
    private final int mOldVersion;
    private final int mNewVersion;

    DatabaseMigrator(SQLiteDatabase database, int oldVersion, int newVersion) {
        mDatabase = database;
        mOldVersion = oldVersion;
        mNewVersion = newVersion;
    }

    void migrate() {
        if (mOldVersion >= mNewVersion)
            return;
        MyLog.i(TAG, "migrate() " + mOldVersion + " -> " + mNewVersion);

        mDatabase.execSQL("DROP TABLE IF EXISTS " + EventKeeper.TABLE);
        mDatabase.execSQL("DROP TABLE IF EXISTS " + PendingRequestKeeper.TABLE);
        mDatabase.execSQL("DROP TABLE IF EXISTS " + VisibleEventKeeper.TABLE);

        mDatabase.execSQL(EventKeeper.getTableCreationCommand());
        mDatabase.execSQL(PendingRequestKeeper.getTableCreationCommand());
        mDatabase.execSQL(VisibleEventKeeper.getTableCreationCommand());
    }
}
