/*
 * Turns a lock's numeric log code into a constant that holds whether the user is notified of it
 * and the string resource shown for it; getByNumber finds the constant for a code, and
 * needNotification reads its flag.
 */
package com.melrato.keybutler.ota.model;

import com.melrato.ble.quaretor.R;

/**
 * Lock log codes that can become an event, with whether the user is told of them.
 */
public enum LogEvent {
    UNLOCK_DOOR(1, true, R.string.log_event_unlock),
    CARD_UNLOCK_DOOR(6, true, R.string.log_event_card_unlock),
    UNKNOWN_CARD(26, true, R.string.log_event_unknown_card),
    ACCESS_DENIAL(27, true, R.string.log_event_access_denial),
    LOCK_DOOR(28, false, R.string.log_event_lock),
    UNLOCK_DOOR_JAM(31, true, R.string.log_event_unlock_jam),
    LOCK_DOOR_JAM(32, true, R.string.log_event_lock_jam),
    /**
     * Codes 64 and 74 reuse the plain unlock text, so code 1 and these two show the same line and
     * differ only in number.
     */
    UNLOCK_DOOR_BY_CODE(64, true, R.string.log_event_unlock),
    UNLOCK_DOOR_BY_FOB(74, true, R.string.log_event_unlock),
    MECHANICAL_UNLOCK(82, true, R.string.log_event_mechanical_unlock),
    MECHANICAL_LOCK(83, false, R.string.log_event_mechanical_lock),
    REMOTE_UNLOCK(97, false, R.string.log_event_remote_unlock),
    REMOTE_LOCK(100, false, R.string.log_event_remote_lock);

    public final int number;
    private final boolean notify;
    public final int textRes;

    LogEvent(int number, boolean notify, int textRes) {
        this.number = number;
        this.notify = notify;
        this.textRes = textRes;
    }

    /**
     * Null for a code that is not listed here.
     */
    public static LogEvent getByNumber(int eventNo) {
        // The scan goes in declaration order, so if a number were listed twice the first constant
        // would win; for example, 64 returns UNLOCK_DOOR_BY_CODE.
        for (LogEvent e : values()) {
            if (e.number == eventNo)
                return e;
        }
        return null;
    }

    public boolean needNotification() {
        return notify;
    }
}
