package com.melrato.keybutler.accessright;

import android.content.Context;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.manager.DateTimeManager;
import com.melrato.keybutler.accessright.manager.RepeatManager;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Map;

import nfc.api.AccessRight_4byte;

/**
 * One line that tells a right in the phone's time zone: "All time", "One time", the window of a
 * right by duration with its repeat and last day, or the days, hours and last day of a right by
 * week or by month; or a code lock's right: its type and active patterns.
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
			String window = Dates.toString((Calendar) p.get("BEGIN_DATE_TIME"), DateTimeManager.DATE_TIME_FORMAT) + " - "
					+ Dates.toString((Calendar) p.get("END_DATE_TIME"), DateTimeManager.DATE_TIME_FORMAT);
			Repeat repeat = (Repeat) p.get("REPEAT");
			return repeat == Repeat.NEVER ? window
					: window + ", " + mContext.getString(RepeatManager.NAMES[repeat.ordinal()]) + until(mContext, p);
		default:
			return days((boolean[]) p.get("SELECTED_DAYS"), mode == Mode.BY_WEEK) + " "
					+ Dates.toString((Calendar) p.get("BEGIN_TIME"), "HH:mm") + "-"
					+ Dates.toString((Calendar) p.get("END_TIME"), "HH:mm") + until(mContext, p);
		}
	}

	/** A code lock's right: its type and each active pattern's days and hours, "All time" without one. */
	public static String make(Context context, AccessRight_4byte.temp_AR_4byte ar) {
		if ("1".equals(ar.AR_Type))
			return context.getString(R.string.one_time);
		StringBuilder text = new StringBuilder(context.getString("2".equals(ar.AR_Type) ? R.string.AR_Technician : R.string.AR_Standard));
		boolean any = false;
		for (int i = 0; i < ar.AR_4byte.size(); i++) {
			byte[] entry = ar.AR_4byte.get(i);
			if ("1".equals(ar.SuspendFlag.get(i)))
				continue;
			boolean[] selected = new boolean[8];
			for (int d = 1; d < 8; d++)
				selected[d] = (entry[0] & (1 << d)) != 0;
			text.append(any ? "; " : ", ").append(days(selected, true)).append(String.format(" %02d:00-%02d:00", entry[1], entry[2]));
			any = true;
		}
		return any ? text.toString() : text + ", " + context.getString(R.string.all_time);
	}

	/** The selected days (index 1 on): the short weekday names, or the days of the month. */
	private static String days(boolean[] selected, boolean week) {
		StringBuilder days = new StringBuilder();
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int d = 1; d < selected.length; d++) {
			if (selected[d])
				days.append(days.length() > 0 ? ", " : "").append(week ? names[d] : Integer.toString(d));
		}
		return days.toString();
	}

	/** ", Until" and the last day, or nothing without one. */
	private static String until(Context context, Map<String, Object> p) {
		Calendar until = (Calendar) p.get("UNTIL");
		return until == null ? "" : ", " + context.getString(R.string.access_until) + " " + Dates.toString(until, DateTimeManager.DATE_FORMAT);
	}
}
