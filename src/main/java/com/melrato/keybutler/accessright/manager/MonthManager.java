/*
 * A repeating-day section for days of the month. It labels box d with the number d, so a 32-slot
 * array gives boxes 1 to 31, and it allows only the monthly repeat.
 */
package com.melrato.keybutler.accessright.manager;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;

import java.util.Calendar;

/**
 * Days of the month (index = day, 1 to 31) with a daily window; repeats monthly.
 */
public class MonthManager extends DaysManager {

	public MonthManager(AccessRightActivity activity, boolean[] days, Calendar until, Calendar beginTime,
			Calendar endTime) {
		super(activity, R.layout.access_right_month, days, until, beginTime, endTime);
	}

	@Override
	String dayLabel(int d) {
		return Integer.toString(d);
	}

	@Override
	boolean isWeeklyRepeatable() {
		return false;
	}

	@Override
	boolean isMonthlyRepeatable() {
		return true;
	}
}
