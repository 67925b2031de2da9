/*
 * Downloads the account's unread events and builds one Event for each JSON element with
 * EventInflater.
 */
package com.melrato.keybutler.ota.api;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.network.Https;

import static com.melrato.keybutler.ota.model.Result.*;

public class EventApi extends Base {
    /**
     * The account's events the app has not fetched yet. BECOME_GHOST when the server no longer
     * knows the token.
     */
    public static ResultWithData<Event[]> getAllUnreadEvents(String token, Context context) {
        Https.SimpleHttpResponse response = get("/api/event/unread/", token);
        // Checked before dumpResult so that an unknown token maps to BECOME_GHOST instead of a
        // general failure; a null response skips this check and is left to dumpResult.
        if (response != null && response.statusMessage.contains("UNAUTHORIZED"))
            return new ResultWithData<>(BECOME_GHOST, null);

        Result result = dumpResult(response, 200);
        if (result != SUCCESS)
            return new ResultWithData<>(result, null);

        JsonArray array = JsonParser.parseString(response.data).getAsJsonArray();
        Event[] events = new Event[array.size()];
        for (int i = 0; i < events.length; i++)
            events[i] = EventInflater.inflateFromJson(context, array.get(i).toString());
        return new ResultWithData<>(result, events);
    }
}
