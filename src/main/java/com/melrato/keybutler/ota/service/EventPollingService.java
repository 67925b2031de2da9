/*
 * Runs one background poll per start, provided the user is logged in and a network is available.
 * It pulls unread OTA events from the server and hands each one to EventHandler. It then sends
 * queued Wi-Fi commands and stores the Wi-Fi uplinks that come back in CoreDB. A BECOME_GHOST
 * answer from either server call puts the local database in ghost state and clears the stored
 * login info, and on API 26 and above the service shows itself in the foreground through
 * GeneralService.
 */
package com.melrato.keybutler.ota.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.api.WifiApi;
import com.melrato.keybutler.ota.model.Downlink;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.Uplink;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventHandler;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.util.debug.MyLog;
import com.melrato.keybutler.util.network.NetworkInfos;

import java.util.Date;

import nfc.api.general_fun.LogException;
import nfc.api.general_fun.file_stream;
import quaretor.wifi.comm.wifi_prepare.comm_request;

public class EventPollingService extends IntentService {
    public static final String TAG = "EventPollingService";

    private Context mContext;
    private Infos mInfos;
    private CoreDB mCoreDB;

    @Override
    public void onCreate() {
        super.onCreate();

        // Android 8.0(Oreo) starts using notification for foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ start() uses startForegroundService, which requires startForeground soon
            // after; calling it in onCreate covers every start.
            GeneralService.startInForeground(this);
        }
    }

    // Static functions for convenience
    public static void start(Context context) {
        // Only a stored login value of exactly "1" sends the start intent; any other value returns
        // quietly. onHandleIntent checks the login again, together with network availability.
        if(!Infos.singleton(MyApp.mContext).getLogin().equals("1"))
            return;

        Intent intent = new Intent(context, EventPollingService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
    
    public EventPollingService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These fields are reread from the singletons on every intent, before handle() and the
        // helpers below use them.
        mContext = this.getApplicationContext();
        mInfos = Infos.singleton(mContext);
        mCoreDB = CoreDB.singleton(mContext);

        try{
            if(isGoodToGo()){
                handle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void handle(){
        file_stream.writeText_continue("Info1", "NetWorkStatus.txt", "Before handleOTAEvents \n", true);
        handleOTAEvents();
        handleWifiEvents();
    }

    private void handleOTAEvents(){
        ResultWithData<Event[]> result = EventApi.getAllUnreadEvents(mInfos.getToken(), mContext);

        if(result.result == Result.SUCCESS){
            Event[] events = result.data;
            log(events);

            EventHandler eventHandler = EventHandler.singleton(this);

            // Each event gets its own try block, so a failing event is printed and skipped while
            // the rest of the batch still runs.
            for(Event event : events){
                try{
                    eventHandler.handle(event);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        else if(result.result == Result.BECOME_GHOST){
            becomeGhost();
        }
    }

    private void handleWifiEvents(){

        // Records in Thread.txt whether this runs on the main looper's thread or on another
        // thread, with a timestamp from MyApp.mSDF_min.
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            file_stream.writeText_continue("Info1", "Thread.txt", "Main: handleWifiEvents" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);
        else
            file_stream.writeText_continue("Info1", "Thread.txt", "Sub: handleWifiEvents" + MyApp.mSDF_min.format(new Date(System.currentTimeMillis())) + "\n", true);

        // The queued Wi-Fi commands go out first; the answers to them come up as uplinks.
        Downlink[] downlinks = comm_request.SendCommand(mContext);
        // When SendCommand returns null, no downlinks are uploaded, but uplinks are still fetched
        // below.
        if (downlinks != null)
            WifiApi.sendDownlinks(mInfos.getToken(), downlinks);

        ResultWithData<Uplink[]> result = WifiApi.getUplinkData(mInfos.getToken());

        if(result.result == Result.SUCCESS){

            Uplink[] uplinks = result.data;
            log(uplinks);

            for(Uplink uplink : uplinks){
                try{
                    // An uplink is marked read only after CoreDB reports SUCCESS for it; a failure
                    // or exception leaves it unmarked and moves on to the next uplink.
                    Result gotUplinkResult = mCoreDB.gotUplinkData(uplink);

                    // Set event to read if DB opts good
                    if (gotUplinkResult == Result.SUCCESS) {
                        trySetEventAsRead(uplink);
                    }
                } catch (Exception e) {
                    new LogException(e);
                }
            }
        }
        else if(result.result == Result.BECOME_GHOST){
            becomeGhost();
        }

    }

    /**
     * Builds a comma-separated id list and skips null entries, so ids 4, null and 7 log "Got
     * events:4,7," with a trailing comma.
     */
    private void log(Event[] events){
        if(events == null)
            return;

        String message = "Got events:";
        for(Event event : events){
            if(event != null){
                message += event.id + ",";
            }
        }
        MyLog.i(TAG, message);
    }

    /**
     * Uses the same format for uplinks, so ids 2 and 9 give "Got Wifi events:2,9,". A null array
     * logs nothing.
     */
    private void log(Uplink[] uplinks){
        if(uplinks == null)
            return;

        String message = "Got Wifi events:";
        for(Uplink uplink : uplinks){
            message += uplink.id + ",";
        }

        MyLog.i(TAG, message);
    }

    private boolean isGoodToGo(){
        return NetworkInfos.hasNetwork(mContext) && Infos.singleton().getLogin().equals("1");
    }

    /**
     * Infos is cleared only when selfBecomeGhost returns SUCCESS, so a failed database step leaves
     * the stored login and token in place.
     */
    private void becomeGhost(){
        Result result = mCoreDB.selfBecomeGhost();

        if(result != Result.SUCCESS)
            return;

        mInfos.clear();
    }

    private void trySetEventAsRead(Uplink uplink){
        // The uplink id serves as the event id, and the server's answer is not checked.
        WifiApi.setEventAsRead(mInfos.getToken(), uplink.id);
    }

}
