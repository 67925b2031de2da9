package com.melrato.keybutler.util.ui;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Takes the app's notifications off the status bar. An event's notification has the id
 * event.id.hashCode().
 */
public class NotificationSender {
    private NotificationSender() {
    }

    public static void cancel(Context context, int id) {
        manager(context).cancel(id);
    }

    public static void cancel_all(Context context) {
        manager(context).cancelAll();
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
