/*
 * Runs a cloud sync pass for a logged-in user. It first clears pending sync-client requests and
 * runs OTA_Sync for all clients. It then downloads updated models into CoreDB when the server
 * reports a new version. As an IntentService, it handles each start on its worker thread, and on
 * API 26 and above it puts itself in the foreground. EventPollingService and PendingRequestService
 * use its startInForeground as well.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.app.Service;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.ModelUpdater;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;

import java.util.Date;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;
import nfc.ota.OTA_Sync;

public class GeneralService extends IntentService {
    public static final String TAG = "GeneralService";

    private Context mContext;
    private Infos mInfos;

    @Override
    public void onCreate() {
        super.onCreate();

        // Android 8.0(Oreo) starts using notification for foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startInForeground(this);
        }
    }

    /**
     * Puts the service in the foreground with the cloud sync notification. From Android 8.1 the
     * notification needs a channel and an icon, or the system refuses it.
     */
    static void startInForeground(Service service) {
        ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel("cloud_sync", service.getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW));
        // All three services use notification id 1 on the "cloud_sync" channel, which has low
        // importance. Creating a channel whose id already exists does not add a second one, so
        // calling this on every onCreate is harmless.
        service.startForeground(1, new NotificationCompat.Builder(service, "cloud_sync").setSmallIcon(R.drawable.notification_icon).build());
    }

    public static void start(final Context context) {

        // The start request is made from a new thread, so start returns at once and the caller
        // never waits on startService.
        new Thread(){
            @Override
            public void run() {
                Intent intent = new Intent(context, GeneralService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }.start();


    }

    public GeneralService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent()");

        mContext = this.getApplicationContext();
        mInfos = Infos.singleton(mContext);

        // isGoodToGo lets every intent through; the login check below is what gates the work.
        if(!isGoodToGo()){
            return;
        }

        try {

            if(Infos.singleton().getLogin().equals("1")){
                // Clients are synced before models are updated. An exception in either is logged
                // and ends this pass, so updateModels is skipped if syncAllClients throws.
                syncAllClients();
                updateModels();
            }

        }catch(Exception e){
           new LogException(e);
        }
    }

    private void syncAllClients(){
        PendingRequestKeeper mPre = PendingRequestKeeper.singleton(mContext);
        // Removes queued sync-client requests before OTA_Sync runs the all-client sync.
        mPre.delete_SyncClient_Pendding();
        OTA_Sync.OTA_Sync_Client_All_Lock(mContext);
    }

    private void updateModels(){

        ModelUpdater modelUpdater = new ModelUpdater(mContext);

        // There are three steps: fetch metadata, check for a newer version, then fetch all data.
        // CoreDB is updated only when a newer version exists and both fetches return SUCCESS, so
        // any failure leaves the stored models unchanged.
        Result result = modelUpdater.getMetaData();

        if( result == Result.SUCCESS ){
            if(modelUpdater.hasNewVersion()){
                result = modelUpdater.getAllData();

                if( result == Result.SUCCESS ){
                    file_stream.writeText_continue("Info1", "sign.txt", "GeneralService: Result.SUCCESS" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
                    CoreDB.singleton(mContext).updateModels(modelUpdater);
                }
            }
        }
    }

    private boolean isGoodToGo(){
        return true;
    }
}
