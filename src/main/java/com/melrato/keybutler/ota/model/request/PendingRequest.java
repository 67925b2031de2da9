package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.Result;

/**
 * A call to the server that may wait in PendingRequestKeeper until it goes through. Its fields
 * are stored as JSON; the transient ones are the queue's own bookkeeping.
 */
public abstract class PendingRequest {
    public transient Context mContext;
    /** The keeper's row, -1 before it is stored. */
    public transient long rowId = -1;
    public transient int tries;
    /** Not to be tried before this time (ms). */
    public transient long nextTime;

    protected PendingRequest(Context context) {
        mContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * Sends the request now, on the calling thread.
     */
    public abstract Result execute();

    public Generation getGeneration() {
        return Generation.of(tries);
    }
}
