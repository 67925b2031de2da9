package com.melrato.ble.quaretor;

import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.HashMap;

import nfc.api.GlobalVar;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric runs this in place of MyApp (it looks for "Test" + the application's name): each
 * test starts the real MyApp on fresh singletons, so no database of an earlier test leaks in.
 */
public class TestMyApp extends MyApp {
    private static final String[] SINGLETONS = {
            "nfc.api.API_DBHelper", "com.melrato.keybutler.ota.storage.DatabaseExecutor",
            "com.melrato.keybutler.ota.storage.Infos", "com.melrato.keybutler.ota.storage.CoreDB",
            "com.melrato.keybutler.ota.storage.EventKeeper", "com.melrato.keybutler.ota.storage.PendingRequestKeeper",
            "com.melrato.keybutler.ota.storage.VisibleEventKeeper", "com.melrato.keybutler.ota.model.request.PendingRequestHandler",
            "com.melrato.keybutler.ota.model.request.PendingRequestMaker", "com.melrato.keybutler.ota.model.event.EventHandler",
            "nfc.api.general_fun.SQL_Print", "com.melrato.quaretor.showMsg.MyHandler"};

    @Override
    public void onCreate() {
        // an NFC sync's TID read left by the test before (a thread of its own) ends before its database closes
        for (int i = 0; i < 100 && GlobalVar.BlockSync; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        GlobalVar.BlockSync = false;
        for (String name : SINGLETONS) {
            try {
                Class<?> c = Class.forName(name);
                Field f = c.getDeclaredField(name.endsWith("MyHandler") ? "instance" : "mInstance");
                f.setAccessible(true);
                Object old = f.get(null);
                if (old instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) old).close();
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // FileProvider keeps the file roots of the first test that shared a file
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        super.onCreate();
    }
}
