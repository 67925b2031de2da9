package com.melrato.quaretor.backup.model;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Json;
import com.melrato.quaretor.backup.BackupModel;

/**
 * What the server keeps of an event of the event list: its id, kind, lock, time, read flag and
 * the whole event as JSON (data), from which toEvent rebuilds it. Local lock events ("LOCAL_*")
 * go to bpsevent, Wi-Fi events ("WIFI_*") to wifievent and the cloud's own to otaevent.
 */
public abstract class EventBackupModel extends BackupModel {
    public String id;
    public String op;
    public String DID;
    public long time;
    public boolean is_read;
    public String data;

    public static EventBackupModel of(Event event) {
        EventBackupModel model;
        String op = event.op == null ? "" : event.op;
        if (op.startsWith("LOCAL_"))
            model = new BPSEvent();
        else if (op.startsWith("WIFI_"))
            model = new WIFIEvent();
        else
            model = new OTAEvent();
        model.id = event.id;
        model.op = event.op;
        model.DID = event.DID;
        model.time = event.time;
        model.is_read = event.read;
        model.data = Json.toString(event);
        return model;
    }

    /**
     * The event again, or null when the row carries none.
     */
    public Event toEvent() {
        if (data == null || data.equals(""))
            return null;
        Event event = EventInflater.inflateFromJson(MyApp.mContext, data);
        event.read = is_read;
        return event;
    }
}
