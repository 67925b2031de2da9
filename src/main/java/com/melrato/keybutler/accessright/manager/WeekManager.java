/*
 * A repeating-day section for the days of the week. It labels each box with the locale's short
 * weekday name and allows only the weekly repeat.
 */
package com.melrato.keybutler.accessright.manager;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Days of the week (index = Calendar.DAY_OF_WEEK, 1 = Sunday) with a daily window; repeats weekly.
 */
public class WeekManager extends DaysManager {

	public WeekManager(AccessRightActivity activity, boolean[] days, Calendar until, Calendar beginTime,
			Calendar endTime) {
		super(activity, R.layout.access_right_week, days, until, beginTime, endTime);
	}

	@Override
	String dayLabel(int d) {
		// getShortWeekdays is indexed by Calendar.DAY_OF_WEEK, so d = 1 gives Sunday's short name,
		// matching the day-array index.
		return new DateFormatSymbols().getShortWeekdays()[d];
	}

	@Override
	boolean isWeeklyRepeatable() {
		return true;
	}

	@Override
	boolean isMonthlyRepeatable() {
		return false;
	}
}
