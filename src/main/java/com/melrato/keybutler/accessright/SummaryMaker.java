package com.melrato.keybutler.accessright;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.manager.DateTimeManager;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.util.Dates;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Map;

/**
 * One line that tells a right in the phone's time zone: "All time", "One time", the window of a
 * right by duration, or the days, hours and last day of a right by week or by month.
 */
public class SummaryMaker {

	private final Context mContext;
	private final AccessData mData;

	public SummaryMaker(Context context, AccessData data) {
		mContext = context;
		mData = data;
	}

	public String make() {
		Map<String, Object> p = new NDK_Convert2AccessData().AccessData2Param(mData);
		Mode mode = (Mode) p.get("MODE");
		switch (mode) {
		case ALL_TIME:
			return mContext.getString(R.string.all_time);
		case ONE_TIME:
			return mContext.getString(R.string.one_time);
		case BY_DURATION:
			return Dates.toString((Calendar) p.get("BEGIN_DATE_TIME"), DateTimeManager.DATE_TIME_FORMAT) + " - "
					+ Dates.toString((Calendar) p.get("END_DATE_TIME"), DateTimeManager.DATE_TIME_FORMAT);
		default:
			StringBuilder days = new StringBuilder();
			boolean[] selected = (boolean[]) p.get("SELECTED_DAYS");
			String[] names = new DateFormatSymbols().getShortWeekdays();
			for (int d = 1; d < selected.length; d++) {
				if (selected[d])
					days.append(days.length() > 0 ? ", " : "").append(mode == Mode.BY_WEEK ? names[d] : Integer.toString(d));
			}
			String text = days + " " + Dates.toString((Calendar) p.get("BEGIN_TIME"), "HH:mm") + "-"
					+ Dates.toString((Calendar) p.get("END_TIME"), "HH:mm");
			Calendar until = (Calendar) p.get("UNTIL");
			if (until != null)
				text += ", " + mContext.getString(R.string.access_until) + " "
						+ Dates.toString(until, DateTimeManager.DATE_FORMAT);
			return text;
		}
	}
}
