package quaretor.gps;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.quaretor.ClearGlobal_Var;
import com.melrato.quaretor.PureControl;
import com.melrato.quaretor.alarmTimer.AutoScan_21;

import nfc.api.GlobalVar;

/**
 * Started by MyApp for a signed-in user; also made with new to take one location fix. Each fix
 * (that one and the GPS provider's later ones) goes to place auto-unlock (Arrived).
 */
public class GPSTracker extends Service {
    private Context mContext;
    private Location location;

    public GPSTracker() {
    }

    public GPSTracker(Context context) {
        mContext = context;
    }

    /**
     * The last known fix of the GPS provider, else of the network provider; null without the
     * location permission or a fix.
     */
    public Location getLocation() {
        Context ctx = mContext != null ? mContext : this;
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // and the fixes that follow, for place auto-unlock
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        }
        if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Arrived(location);
        return location;
    }

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            Arrived(fix);
        }
    };

    /**
     * Place auto-unlock: a fix within Locate_Distance of a lock with it (Autounlock_Flag "0") whose
     * IsGPS_Unlock is not "3" (unlocked on this visit) starts its "AutoUnlock" scan, GPS_Unlock 1
     * and RunGPS until BLE_UpdateData's SetGPS_Flag (or CleanGPS_Flag when the lock is not reached)
     * and IsGPS_Unlock "4", which ResetData_GPS makes "3"; a fix outside sets IsGPS_Unlock back to
     * "1", so that the next arrival unlocks again.
     */
    static void Arrived(Location fix) {
        for (int i = 0; fix != null && MyApp.LockMac != null && i < MyApp.LockMac.DID_Str.size(); i++) {
            if (!"0".equals(MyApp.LockMac.Autounlock_Flag.get(i)))
                continue;
            String DID = MyApp.LockMac.DID_Str.get(i);
            Cursor c = Infos.singleton().W_db_Open("Run", "SELECT Locate_X, Locate_Y, Locate_Distance, IsGPS_Unlock FROM tbDeviceList WHERE DID_Str=?",
                    new String[]{DID}, MyApp.mContext, true, null, "");
            if (!c.moveToFirst()) {
                c.close();
                continue;
            }
            float[] metres = new float[1];
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), c.getDouble(0), c.getDouble(1), metres);
            boolean near = metres[0] <= c.getInt(2);
            String state = c.isNull(3) ? "" : c.getString(3);
            c.close();
            if (near ? state.equals("3") || GlobalVar.RunGPS || !GlobalVar.BLE_DisConnected || GlobalVar.ble_Comm.equals("Pairing") : state.equals("1"))
                continue;
            ContentValues values = new ContentValues();
            values.put("IsGPS_Unlock", near ? "4" : "1");
            Infos.singleton().W_db_Open("Update", "DID_Str= ?", new String[]{DID}, MyApp.mContext, false, values, "tbDeviceList");
            MyApp.LockMac.GPS_Unlock_SetDB.set(i, values.getAsString("IsGPS_Unlock"));
            if (!near)
                continue;
            MyApp.LockMac.GPS_Unlock.set(i, 1);
            GlobalVar.RunGPS = true;
            new ClearGlobal_Var();
            new AutoScan_21(false, DID, "AutoUnlock");
            AutoScan_21.mHandler_GPS.postDelayed(AutoScan_21.CleanGPS_Flag, AutoScan_21.SCAN_PERIOD + PureControl.TIMEOUT * 1000L);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getLocation();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
