package com.melrato.quaretor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;

/** The phone for the BLE tests against the stand-in lock. */
public class TestPhone {

    /** No BLE job left over; this phone as its sign-up leaves it (FID, user name); GPS on. */
    public static void ready() {
        new ClearGlobal_Var();
        GlobalVar.OpenLock_DID = "";
        Context ctx = MyApp.mContext;
        ContentValues me = new ContentValues();
        me.put("FID", "A1A2A3A4A5A6A7A8A9AAABACADAEAF10");
        me.put("UseNM", "Alice");
        Infos.singleton(ctx).W_db_Open("Update", "", null, ctx, false, me, "tbParam");
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
    }
}
