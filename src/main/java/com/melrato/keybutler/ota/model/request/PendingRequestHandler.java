package com.melrato.keybutler.ota.model.request;

import android.content.Context;

import com.melrato.keybutler.ota.model.Generation;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;
import com.melrato.keybutler.util.debug.MyLog;

import nfc.api.general_fun.LogException;

/**
 * Sends the queued requests. A request that goes through leaves the queue; one that fails is
 * tried again after its generation's delay.
 */
public class PendingRequestHandler {
    private static final String TAG = "PendingRequestHandler";
    private static PendingRequestHandler mInstance;
    private final PendingRequestKeeper mKeeper;

    private PendingRequestHandler(Context context) {
        mKeeper = PendingRequestKeeper.singleton(context);
    }

    public static synchronized PendingRequestHandler singleton(Context context) {
        if (mInstance == null)
            mInstance = new PendingRequestHandler(context);
        return mInstance;
    }

    /**
     * A null context is enough once ota.db has been opened with a real one.
     */
    public static PendingRequestHandler singleton() {
        return singleton(null);
    }

    /**
     * Sends every request that is due and of this generation or an older one, so YOUNG (or null)
     * means all of them.
     */
    public synchronized void handle(Generation generation) {
        if (generation == null)
            generation = Generation.YOUNG;
        long now = System.currentTimeMillis();

        for (PendingRequest request : mKeeper.getAll()) {
            if (request.getGeneration().ordinal() < generation.ordinal() || request.nextTime > now)
                continue;

            Result result;
            try {
                result = request.execute();
            } catch (Exception e) {
                new LogException(e, "PendingRequestHandler.handle");
                result = Result.CONNECTION_FAILED;
            }
            MyLog.i(TAG, request.getClass().getSimpleName() + " -> " + result);

            if (result == Result.SUCCESS) {
                mKeeper.delete(request);
            } else {
                request.tries++;
                request.nextTime = now + request.getGeneration().delay;
                mKeeper.update(request);
            }
        }
    }

    public int getRequestsCount() {
        return mKeeper.getCount();
    }
}
