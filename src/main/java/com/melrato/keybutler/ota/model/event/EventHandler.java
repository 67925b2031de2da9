package com.melrato.keybutler.ota.model.event;

import android.content.Context;

import com.melrato.keybutler.ota.storage.EventKeeper;

/**
 * Takes in the events the server sends: each is kept once in ota.db and shown to the user.
 */
public class EventHandler {
    private static EventHandler mInstance;
    private final Context mContext;

    private EventHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized EventHandler singleton(Context context) {
        if (mInstance == null)
            mInstance = new EventHandler(context);
        return mInstance;
    }

    /**
     * An event already taken in is skipped.
     */
    public void handle(Event event) {
        EventKeeper keeper = EventKeeper.singleton(mContext);
        if (keeper.contains(event.id))
            return;
        keeper.add(event);
        if (event.mContext == null)
            event.mContext = mContext;
        event.saveAndRefreshUI();
    }
}
