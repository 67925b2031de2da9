/*
 * An Event with op FIRMWARE_AVAILABLE, which lets EventInflater rebuild it as this class from
 * stored JSON; it holds the firmware's version and description, and its notification and list text
 * put the version into the event_new_firmware string.
 */
package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.ble.quaretor.R;

/**
 * The server has newer firmware for a lock than the lock runs.
 */
public class Event_NewFirmware extends Event {
    public static final String OP = "FIRMWARE_AVAILABLE";

    public String fwVersion;
    public String fwDescription;

    public Event_NewFirmware(Context context, String DID, String fwVersion, String fwDescription, String lockName) {
        super(context, OP, DID, lockName);
        this.fwVersion = fwVersion;
        this.fwDescription = fwDescription;
    }

    @Override
    public String getText(Context context) {
        return context.getString(R.string.event_new_firmware, fwVersion);
    }
}
