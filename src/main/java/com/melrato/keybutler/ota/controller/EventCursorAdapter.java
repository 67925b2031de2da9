/*
 * Binds event rows from a database cursor to list items. newView inflates an empty ota_event_item,
 * and bindView fills it with the event at the cursor's current row, built by EventInflater.
 */
package com.melrato.keybutler.ota.controller;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Dates;

import java.util.Date;

/**
 * One row per VisibleEventKeeper event: the lock's name, what happened and when. An unread
 * event is shown in bold.
 */
public class EventCursorAdapter extends CursorAdapter {

    public EventCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view is not attached to parent here; the list adds it itself.
        return LayoutInflater.from(context).inflate(R.layout.ota_event_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Event e = EventInflater.inflateFromDB(context.getApplicationContext(), cursor);

        TextView lockName = (TextView) view.findViewById(R.id.eventLockName);
        lockName.setText(e.lockName);
        // Both weights are set because views are reused between rows; setting only bold would
        // leave a read event bold after reuse.
        lockName.setTypeface(null, e.read ? Typeface.NORMAL : Typeface.BOLD);
        ((TextView) view.findViewById(R.id.eventText)).setText(e.getText(context));
        ((TextView) view.findViewById(R.id.eventTime)).setText(Dates.toString(new Date(e.time), "yyyy-MM-dd HH:mm"));
    }
}
