package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;

/**
 * The lock no longer knows this phone, and was taken off the list.
 */
public class LocalEvent_DenounceLock extends Event {
    public static final String OP = "LOCAL_DENOUNCE_LOCK";

    public LocalEvent_DenounceLock(Context context, String DID, String lockName) {
        super(context, OP, DID, lockName);
    }

    @Override
    public String getText(Context context) {
        return context.getString(R.string.event_denounce_lock);
    }
}
