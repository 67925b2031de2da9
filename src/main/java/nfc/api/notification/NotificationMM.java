/*
 * Shows lock-related notifications and records lock events, doing the event work on new background
 * threads. NotificationShow and NotificationLog each start a thread that builds an event object
 * for the lock DID, saves it and refreshes the UI. NotificationLog then posts AutoNotification to
 * QuaretorMain_1.handler, which wakes the screen and posts WakeupRelease to undo that. The
 * wakeLock field is shared by those two runnables, while NotificationMake posts a standard system
 * notification directly.
 */
package nfc.api.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import quaretor.gps.Auto_Unlock_Form;

import com.melrato.quaretor.tabpage.QuaretorMain_1;
import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.BleErrorType;
import com.melrato.keybutler.ota.model.LogEvent;
import com.melrato.keybutler.ota.model.event.LocalEvent_AutoUnlock;
import com.melrato.keybutler.ota.model.event.LocalEvent_DenounceLock;
import com.melrato.keybutler.ota.model.event.LocalEvent_GPS_Unlock;
import com.melrato.keybutler.ota.model.event.LocalEvent_TempDenial;
import com.melrato.keybutler.ota.model.event.WifiEvent_SendLogV2;
import com.melrato.keybutler.ota.storage.CoreDB;
import com.melrato.keybutler.ota.storage.Infos;

import nfc.api.GlobalVar;
import nfc.api.general_fun.LogException;

public class NotificationMM
{
    /**
     * Made by the first AutoNotification run and kept: each run acquires it once and the
     * WakeupRelease it schedules releases it once.
     */
    private static PowerManager.WakeLock wakeLock;

    /**
     * Posts an auto-cancelling notification with sound and vibration. Icon_Num is the notification
     * id, so a second call with the same number replaces the first instead of adding another.
     */
    public static void NotificationMake(String Title , String Text, int Icon_Num, Context mContext) {
        NotificationManager notification = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingintent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(Title)
                .setContentText(Text)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingintent)
                .setAutoCancel(true);
        Notification Connection_notification = builder.build();
        // Sound and vibration are OR'd into the defaults of the built notification, which is the
        // object passed to notify below.
        Connection_notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        builder.setDefaults(Connection_notification.defaults);
        notification.notify(Icon_Num, Connection_notification);
    }
 
    /**
     * Turns the screen on with a full wake lock and schedules the release 5000 ms later.
     * ON_AFTER_RELEASE keeps the screen lit briefly after that. If QuaretorMain_1.handler is null,
     * the post throws after acquire, and no release is scheduled.
     */
    public static Runnable AutoNotification=new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                PowerManager pm = (PowerManager)MyApp.mContext.getSystemService(Context.POWER_SERVICE);

                if (wakeLock == null) wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE
                        , "MyWakeLock");
                wakeLock.acquire();

                QuaretorMain_1.handler.postDelayed(WakeupRelease, 5000L);
            }
            catch(Exception e)
            {
                new LogException(e);
            }
        }
    };

    /**
     * Starts a thread that matches event_type exactly, case included, against the names below and
     * saves the matching event with saveAndRefreshUI; the call itself returns at once. The
     * vibrating branches use a 500 ms pulse and check the per-lock setting under "gps" for
     * GPS_Lock and under "touch" for autoLock, OutOfRange and TempDenial.
     */
    public static void NotificationShow(String event_type, String DID, String LockNM, String AutoUnlockTime, Context mContext)
    {
        try
        {
            Thread Event_Thread = new Thread()
            {
                @Override
                public void run()
                {
                    if (event_type.equals("GPS_Lock"))
                    {
                        LocalEvent_GPS_Unlock le = new LocalEvent_GPS_Unlock(mContext, DID, LockNM.trim());
                        le.saveAndRefreshUI();

                        if (Auto_Unlock_Form.IsVibrate("gps", DID))
                        {
                            Vibrator vibrator = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(500);
                        }
                    }
                    else if (event_type.equals("autoLock"))
                    {
                        // The admin rolling number for DID is passed as a decimal string, so 7
                        // becomes "7".
                        String RollingNo = Integer.toString(Infos.singleton().getAdminRollingNO(DID));
                        LocalEvent_AutoUnlock le = new LocalEvent_AutoUnlock(mContext, DID, LockNM.trim(), null, RollingNo);
                        le.saveAndRefreshUI();

                        if (Auto_Unlock_Form.IsVibrate("touch", DID))
                        {
                            Vibrator vibrator = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(500);
                        }
                    }
                    else if (event_type.equals("Denounce"))
                    {
                        LocalEvent_DenounceLock le = new LocalEvent_DenounceLock(mContext, DID, LockNM.trim());
                        le.saveAndRefreshUI();

                        // Denounce also posts Unlock_Refresh to the UI handler, but only while
                        // "HomeLock" is the current list page. This branch never vibrates.
                        if (MyApp.ListPage.equals("HomeLock"))
                        {
                            CoreDB.RefreshUI uiAction = new CoreDB.RefreshUI("Unlock_Refresh", true);
                            MyApp.handler_event_UI.post(uiAction);
                        }
                    }
                    else if (event_type.equals("SendLog"))
                    {
                        //SendLog 不做任何處理
                    }
                    else if (event_type.equals("OutOfRange"))
                    {
                        String RollingNo = Integer.toString(Infos.singleton().getAdminRollingNO(DID));
                        // OutOfRange reuses the auto-unlock event and differs from autoLock only
                        // by passing the InvalidRSSI error type where autoLock passes null.
                        LocalEvent_AutoUnlock le = new LocalEvent_AutoUnlock(mContext, DID, LockNM.trim(), BleErrorType.InvalidRSSI, RollingNo);
                        le.saveAndRefreshUI();

                        if (Auto_Unlock_Form.IsVibrate("touch", DID))
                        {
                            Vibrator vibrator = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(500);
                        }
                    }
                    else if (event_type.equals("TempDenial"))
                    {
                        LocalEvent_TempDenial le = new LocalEvent_TempDenial(mContext, DID, LockNM.trim());
                        le.saveAndRefreshUI();
                        if (Auto_Unlock_Form.IsVibrate("touch", DID))
                        {
                            Vibrator vibrator = (Vibrator) MyApp.mContext.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(500);
                        }
                    }
                    // Cleared after whichever branch ran, including SendLog and an event_type that
                    // matches none of the names.
                    GlobalVar.RunAutoEvent = false;
                }
            };
            Event_Thread.start();
        } catch (Exception e) {
            new LogException(e);
        }
    }

    public static Runnable WakeupRelease = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The null check covers a release that runs before AutoNotification has created
                // the lock. Android wake locks are reference counted by default, so a release with
                // no matching acquire throws, and that exception is caught and logged here.
                if (wakeLock != null)
                    wakeLock.release();
            }
            catch (Exception e)
            {
                new LogException(e);
            }
        }
    };

    /**
     * Records an event only when LogEvent.getByNumber returns non-null and needNotification is
     * true. The screen wake-up is scheduled 500 ms later, and only when QuaretorMain_1.handler
     * exists.
     */
    public static void NotificationLog(final String DID, final String FID_Str,  String EventNO_Str, final String ClientNM, final int EventNO, final long startTime_unix,  Context mContext)
    {
        Thread Event_Thread = new Thread()
        {
            @Override
            public void run()
            {
                // An unknown event number gives null, and an event whose needNotification is false
                // is dropped, so neither saves anything nor wakes the screen.
                LogEvent logEvent = LogEvent.getByNumber(EventNO);
                if (logEvent != null && logEvent.needNotification())
                {
                    // The lock name is looked up from DID at save time, and the event carries
                    // ClientNM and startTime_unix along with it.
                    WifiEvent_SendLogV2 we = new WifiEvent_SendLogV2(MyApp.mContext, DID, FID_Str, Infos.singleton().getLockNameByDID(DID), ClientNM, startTime_unix, logEvent);
                    we.saveAndRefreshUI();
                    if (QuaretorMain_1.handler != null)
                    {
                        // The wake-up runs 500 ms after the save, and its own release follows 5000
                        // ms later. The screen is therefore lit from about 0.5 s to 5.5 s after
                        // the event, plus the short ON_AFTER_RELEASE tail.
                        QuaretorMain_1.handler.postDelayed(AutoNotification, 500L);
                    }
                }
            }
        };
        Event_Thread.start();
    }

}
