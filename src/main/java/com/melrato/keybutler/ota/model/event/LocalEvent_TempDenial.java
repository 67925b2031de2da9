/*
 * Defines the local event recorded when a lock refused this phone for now; it keeps the lock's DID
 * and name and shows one fixed text.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;

/**
 * The lock refused this phone for now.
 */
public class LocalEvent_TempDenial extends Event {
    public static final String OP = "LOCAL_TEMP_DENIAL";

    public LocalEvent_TempDenial(Context context, String DID, String lockName) {
        super(context, OP, DID, lockName);
    }

    @Override
    public String getText(Context context) {
        // The DID and lock name are not part of the text, so every such event reads the same.
        return context.getString(R.string.event_temp_denial);
    }
}
