/*
 * Works through stored pending requests and then uploads an event backup, provided a network is
 * available and the user is registered. Each start passes a generation in the "GENERATION" extra,
 * which is read back on the IntentService worker thread. On API 26 and above the service runs in
 * the foreground via GeneralService.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.request.PendingRequestHandler;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.network.NetworkInfos;
import com.melrato.keybutler.util.process_handle.Process_Handler;
import com.melrato.quaretor.backup.BackupUploader;

import nfc.api.general_fun.LogException;

public class PendingRequestService extends IntentService {
    public static final String TAG = "PendingRequestService";

    @Override
    public void onCreate() {
        super.onCreate();

        // Android 8.0(Oreo) starts using notification for foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GeneralService.startInForeground(this);
        }
    }

    // Static functions for convenience
    public static void start(Context context) {
        String mThread = Integer.toString(new Process_Handler(android.os.Process.myTid()).getID()) + "/" + Integer.toString(new Process_Handler(android.os.Process.myTid()).getLevel()) + ": ";
        // Every start request carries Generation.YOUNG, sent as a Serializable extra and cast back
        // in onHandleIntent.
        Generation gen = Generation.YOUNG;

        Intent intent = new Intent(context, PendingRequestService.class);
        intent.putExtra("GENERATION", gen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

    }

    public PendingRequestService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try{
            if(isGoodToGo()){
                Generation generation = (Generation) intent
                        .getSerializableExtra("GENERATION");

                // Pending requests are handled before the backup upload. An exception in the first
                // skips the backup and is logged under the label "onHandleIntent".
                PendingRequestHandler.singleton(this.getApplicationContext()).handle(generation);
                BackupUploader.backupEvents(this.getApplicationContext());
            }
        }catch(Exception e){
            new LogException(e, "onHandleIntent");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private boolean isGoodToGo(){
        // This checks registration through isRegistered, not the login value of "1" that the other
        // two services test.
        return NetworkInfos.hasNetwork(this.getApplicationContext()) && Infos.singleton(getApplicationContext()).isRegistered();
    }
}
