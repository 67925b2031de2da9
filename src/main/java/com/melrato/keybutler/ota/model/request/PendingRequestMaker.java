/*
 * Adds a request to the PendingRequestKeeper queue and returns whether the keeper took it. A
 * request built without a context first gets the kept application context.
 */
package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.storage.PendingRequestKeeper;

/**
 * Queues requests for PendingRequestService, which sends them when its alarm fires.
 */
public class PendingRequestMaker {
    private static PendingRequestMaker mInstance;
    private final Context mContext;

    private PendingRequestMaker(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The first caller's context is kept, and later contexts are ignored.
     */
    public static synchronized PendingRequestMaker singleton(Context context) {
        if (mInstance == null)
            mInstance = new PendingRequestMaker(context);
        return mInstance;
    }

    public boolean put(PendingRequest request) {
        // This covers requests built with a null context, such as Request_CheckApp.
        if (request.mContext == null)
            request.mContext = mContext;
        return PendingRequestKeeper.singleton(mContext).add(request);
    }
}
