/*
 * Schedules and receives the repeating alarms of the event poller, the pending-request sender and
 * the general service. Each schedule method does nothing while its Config switch is off. Otherwise
 * it sets an inexact repeating alarm that wakes the device. onReceive starts only the service
 * whose action matches, and ignores any other action.
 */
package com.melrato.keybutler.ota.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.melrato.keybutler.ota.Config;
import com.melrato.keybutler.ota.service.EventPollingService;
import com.melrato.keybutler.ota.service.GeneralService;
import com.melrato.keybutler.ota.service.PendingRequestService;

/**
 * Starts the three cloud services on repeating alarms, with Config's first and normal delays.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Intents that differ in action get their own PendingIntent, so the three alarms do not
     * replace one another.
     */
    static final String ACTION_POLLER = "com.melrato.keybutler.ota.receiver.POLLER";
    static final String ACTION_REQUEST = "com.melrato.keybutler.ota.receiver.REQUEST";
    static final String ACTION_GENERAL = "com.melrato.keybutler.ota.receiver.GENERAL";

    public static void schedulePollerAlarm(Context context) {
        if (Config.ENABLE_EVENT_POLLING_SERVICE)
            schedule(context, ACTION_POLLER, Config.POLLER_FIRST_DELAY, Config.POLLER_NORMAL_DELAY);
    }

    /**
     * Fires at the YOUNG pace; the requests of older generations wait for their own delay there.
     */
    public static void scheduleRequestAlarm(Context context) {
        if (Config.ENABLE_PENDING_REQUEST_SERVICE)
            schedule(context, ACTION_REQUEST, Config.SENDER_FIRST_DELAY, Config.SENDER_YOUNG_DELAY);
    }

    public static void scheduleGeneralAlarm(Context context) {
        if (Config.ENABLE_GENERAL_SERVICE)
            schedule(context, ACTION_GENERAL, Config.GENERAL_FIRST_DELAY, Config.GENERAL_NORMAL_DELAY);
    }

    /**
     * Scheduling an action again replaces its earlier alarm.
     */
    private static void schedule(Context context, String action, long firstDelay, long interval) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(action);
        // FLAG_UPDATE_CURRENT reuses the action's existing PendingIntent, so the alarm below takes
        // the place of that action's earlier one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time is counted in ms and includes sleep. Inexact repeating lets the system
        // shift the firings, so the interval is only approximate.
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + firstDelay, interval, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action matches none of the three actions and starts nothing.
        if (ACTION_POLLER.equals(action))
            EventPollingService.start(context);
        else if (ACTION_REQUEST.equals(action))
            PendingRequestService.start(context);
        else if (ACTION_GENERAL.equals(action))
            GeneralService.start(context);
    }
}
