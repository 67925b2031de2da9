package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.LogEvent;

/**
 * A lock logged something the user wants to hear of, e.g. a client unlocked it.
 */
public class WifiEvent_SendLogV2 extends Event {
    public static final String OP = "WIFI_SEND_LOG_V2";

    public String FID;
    public String clientName;
    /** When the lock logged it, as the lock gave it. */
    public long logTime;
    public LogEvent logEvent;

    public WifiEvent_SendLogV2(Context context, String DID, String FID, String lockName, String clientName,
                               long logTime, LogEvent logEvent) {
        super(context, OP, DID, lockName);
        this.FID = FID;
        this.clientName = clientName;
        this.logTime = logTime;
        this.logEvent = logEvent;
    }

    @Override
    public String getText(Context context) {
        return context.getString(R.string.event_log, clientName, context.getString(logEvent.textRes));
    }
}
