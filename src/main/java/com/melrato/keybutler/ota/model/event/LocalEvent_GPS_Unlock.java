/*
 * Defines the local event recorded when the phone unlocked a lock by its position; it keeps the
 * lock's DID and name and shows one fixed text.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;

/**
 * The phone unlocked the lock by its GPS position.
 */
public class LocalEvent_GPS_Unlock extends Event {
    public static final String OP = "LOCAL_GPS_UNLOCK";

    public LocalEvent_GPS_Unlock(Context context, String DID, String lockName) {
        super(context, OP, DID, lockName);
    }

    @Override
    public String getText(Context context) {
        // The text uses neither the DID nor the lock name, so every such event reads the same.
        return context.getString(R.string.event_gps_unlock);
    }
}
