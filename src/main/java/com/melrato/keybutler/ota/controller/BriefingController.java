/*
 * Shows a single event. It rebuilds the Event from the JSON string in its arguments and fills in
 * the lock name, the time and the text. It either hides the head area or shows a title and a back
 * button that pops the fragment back stack.
 */
package com.melrato.keybutler.ota.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melrato.ble.quaretor.MyApp;
import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.event.EventInflater;
import com.melrato.keybutler.util.Dates;
import com.melrato.quaretor.tabpage.QuaretorMain_1;

import java.util.Date;

/**
 * The page of one event. Arguments: "EVENT", the event as Json.toString wrote it, and
 * MyApp.Brief_Hide = "Hide" to leave out the head area (title and back button).
 */
public class BriefingController extends Fragment {

    /**
     * Android recreates fragments through the public no-argument constructor, so the event must
     * arrive through the arguments.
     */
    public BriefingController() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ota_event_briefing, container, false);
        // Back on the event list, this makes it rebuild and scroll to where it was.
        QuaretorMain_1.StatusPage = "Event_Brief";

        Bundle args = getArguments();
        Event e = EventInflater.inflateFromJson(getActivity().getApplicationContext(), args.getString("EVENT"));

        // Comparing from the literal side means a missing flag simply leaves the head shown.
        if ("Hide".equals(args.getString(MyApp.Brief_Hide))) {
            root.findViewById(R.id.briefing_head).setVisibility(View.GONE);
        } else {
            ((TextView) root.findViewById(R.id.titleText)).setText(R.string.briefing_title);
            ImageButton back = (ImageButton) root.findViewById(R.id.leftMenuBtn);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to whatever page was on the back stack before this one.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        }

        ((TextView) root.findViewById(R.id.briefLockName)).setText(e.lockName);
        ((TextView) root.findViewById(R.id.briefTime)).setText(Dates.toString(new Date(e.time), "yyyy-MM-dd HH:mm:ss"));
        ((TextView) root.findViewById(R.id.briefText)).setText(e.getText(getActivity()));
        return root;
    }
}
