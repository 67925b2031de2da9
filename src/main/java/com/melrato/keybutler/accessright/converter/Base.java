package com.melrato.keybutler.accessright.converter;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Arithmetic shared by the access-right converters. Dates are whole UTC days since 1970-01-01,
 * times UTC minutes, and day masks boolean arrays indexed by Calendar.DAY_OF_WEEK (index 0 unused).
 */
public abstract class Base {

	static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");

	/**
	 * The latest date the pickers allow, 2099-12-31 00:00 UTC. Its day number fits the two bytes
	 * that a date takes in the 16-byte access right.
	 */
	public static Calendar getMaxCalendar() {
		Calendar max = Calendar.getInstance(UTC_TIME_ZONE);
		max.clear();
		max.set(2099, Calendar.DECEMBER, 31, 0, 0, 0);
		return max;
	}

	/** Day number of the open-ended maximum date. */
	int getMaxEndDate() {
		return toDays(getMaxCalendar().getTimeInMillis());
	}

	int toDays(long millis) {
		return (int) (millis / (24L * 60 * 60 * 1000));
	}

	int toMins(long millis) {
		return (int) (millis / (60L * 1000));
	}

	/** Every selected day moves to the day before; Sunday (1) wraps to Saturday (7). */
	boolean[] shiftBySubtractOne(boolean[] days) {
		boolean[] result = new boolean[days.length];
		result[0] = days[0];
		for (int d = 1; d <= 7; d++)
			result[d == 1 ? 7 : d - 1] = days[d];
		return result;
	}

	/** Every selected day moves to the day after; Saturday (7) wraps to Sunday (1). */
	boolean[] shiftByAddOne(boolean[] days) {
		boolean[] result = new boolean[days.length];
		result[0] = days[0];
		for (int d = 1; d <= 7; d++)
			result[d == 7 ? 1 : d + 1] = days[d];
		return result;
	}

	/** Bit i is set for each selected index i. */
	int getWeekMark(boolean[] days) {
		int mark = 0;
		for (int i = 0; i < days.length; i++)
			if (days[i]) mark |= 1 << i;
		return mark;
	}
}
