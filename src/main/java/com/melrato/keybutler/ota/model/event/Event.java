package com.melrato.keybutler.ota.model.event;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.VisibleEventKeeper;
import com.melrato.quaretor.backup.model.EventBackupModel;

import java.util.UUID;

/**
 * Something the user is told about a lock, kept in the event list. op names the kind, and
 * EventInflater rebuilds the matching class from the stored JSON. The notification of an event
 * has the id id.hashCode(), which is how the event list cancels it.
 */
public class Event {
    public static final String OP_GATEWAY_FIRMWARE_AVAILABLE = "GATEWAY_FIRMWARE_AVAILABLE";
    static final String CHANNEL_ID = "ota_event";

    public String id;
    public String op;
    public String DID = "";
    public String lockName = "";
    /** The text of an event the server sends of its own. */
    public String message = "";
    public long time;
    public boolean read;
    public int backupNum;
    transient Context mContext;

    public Event() {
    }

    protected Event(Context context, String op, String DID, String lockName) {
        mContext = context.getApplicationContext();
        this.id = UUID.randomUUID().toString();
        this.op = op;
        this.DID = DID;
        this.lockName = lockName;
        this.time = System.currentTimeMillis();
    }

    /**
     * The line shown under the lock's name.
     */
    public String getText(Context context) {
        return message;
    }

    public void saveAndRefreshUI() {
        VisibleEventKeeper.singleton(mContext).add(this);
        notifyUser();
        refreshUIForBadgeNumbers(mContext);
    }

    public void saveAndRefreshUI_noNotify() {
        VisibleEventKeeper.singleton(mContext).add(this);
        refreshUIForBadgeNumbers(mContext);
    }

    private void notifyUser() {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.event_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle(lockName)
                .setContentText(getText(mContext))
                .setSmallIcon(R.drawable.notification_icon)
                .setWhen(time)
                .setAutoCancel(true);
        manager.notify(id.hashCode(), builder.build());
    }

    /**
     * The server's copy of this event, to create or update it there.
     */
    public EventBackupModel toCreateOrUpdatable() {
        return EventBackupModel.of(this);
    }

    /**
     * The server's copy of this event, to delete it there (the id names it).
     */
    public EventBackupModel toDeletable() {
        return EventBackupModel.of(this);
    }

    /**
     * Has the screens redraw the event list and its unread badges.
     */
    public static void refreshUIForBadgeNumbers(Context context) {
        new Handler(Looper.getMainLooper()).post(new CoreDB.RefreshUI("", true));
    }
}
