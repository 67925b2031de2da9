package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.BleErrorType;

/**
 * The phone unlocked the lock as it came near, or, with an error, did not.
 */
public class LocalEvent_AutoUnlock extends Event {
    public static final String OP = "LOCAL_AUTO_UNLOCK";

    /** Null when the unlock happened. */
    public BleErrorType errorType;
    public String rollingNo;

    public LocalEvent_AutoUnlock(Context context, String DID, String lockName, BleErrorType errorType, String rollingNo) {
        super(context, OP, DID, lockName);
        this.errorType = errorType;
        this.rollingNo = rollingNo;
    }

    @Override
    public String getText(Context context) {
        return context.getString(errorType == BleErrorType.InvalidRSSI
                ? R.string.event_auto_unlock_out_of_range : R.string.event_auto_unlock);
    }
}
