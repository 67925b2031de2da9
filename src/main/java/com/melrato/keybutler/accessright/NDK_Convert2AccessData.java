package com.melrato.keybutler.accessright;

import com.melrato.keybutler.accessright.converter.Base;
import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Count;
import com.melrato.keybutler.accessright.model.Mode;
import com.melrato.keybutler.accessright.model.Repeat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import nfc.api.AccessRight;

/**
 * Turns what the access-right screen collects into the 16-byte access right and back (byte layout
 * in nfc.api.AccessRight). Dates are whole UTC days since 1970-01-01 and times UTC minutes of the
 * day, as the deprecated converters in converter/ do it.
 *
 * All time and one time are the fixed AccessRight.Std_AccessData and AccessRight.once_access.
 * The other modes put their Mode's ordinal in PatternNO, which is how the mode is read back:
 * - by duration: one window from the begin to the end moment, every day of the week and of the
 *   month, Duration 1440; repeated (REPEAT daily, weekly or monthly), the window from the begin
 *   for Duration minutes on every day, on the begin's weekday (WeekMark) or on its day of the month
 *   (MonthMark), up to the end of the last window that begins on or before the last day (UNTIL),
 *   or up to the maximum date without one;
 * - by week / by month: from the begin date, every selected day of the week (WeekMark) or of the
 *   month (MonthMark) from the begin time for Duration minutes (overnight wraps), until the end
 *   of the last day (UNTIL), or up to the maximum date without one. The selected days are those of
 *   the local begin date; when the UTC date of the begin moment differs from the local one, the
 *   day masks move one day with it.
 */
public class NDK_Convert2AccessData {

	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final long MINUTE = 60L * 1000;
	private static final byte[] ALL_MONTH_DAYS = { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	private static final int ALL_WEEK_DAYS = 0xFE;

	public NDK_Convert2AccessData() {
	}

	/** The right that the map of AccessRightActivity.collectAllData_NDK describes. */
	public AccessData getAccessData(Map<String, Object> m) {
		Mode mode = (Mode) m.get("MODE");
		switch (mode) {
		case ALL_TIME:
			return Byte2AccessData(AccessRight.Std_AccessData);
		case ONE_TIME:
			return Byte2AccessData(AccessRight.once_access);
		case BY_DURATION: {
			AccessData data = new AccessData();
			Calendar beginAt = (Calendar) m.get("BEGIN_DATE_TIME");
			long begin = beginAt.getTimeInMillis();
			long end = ((Calendar) m.get("END_DATE_TIME")).getTimeInMillis();
			Repeat repeat = (Repeat) m.get("REPEAT");
			Calendar until = (Calendar) m.get("UNTIL");
			setStart(data, begin);
			setEnd(data, end);
			data.Duration = 24 * 60;
			data.WeekMark = ALL_WEEK_DAYS;
			data.MonthMark = ALL_MONTH_DAYS.clone();
			data.PatternNO = mode.ordinal();
			if (repeat == null || repeat == Repeat.NEVER)
				return data;
			data.Duration = (int) ((end - begin) / MINUTE);
			int shift = utcDayShift(begin);
			if (repeat == Repeat.WEEKLY) {
				boolean[] days = new boolean[8];
				days[beginAt.get(Calendar.DAY_OF_WEEK)] = true;
				data.WeekMark = toMark(shift(days, shift, 7));
				data.MonthMark = new byte[4];
			} else if (repeat == Repeat.MONTHLY) {
				boolean[] days = new boolean[32];
				days[beginAt.get(Calendar.DAY_OF_MONTH)] = true;
				data.WeekMark = 0;
				data.MonthMark = monthMark(toMark(shift(days, shift, 31)));
			}
			if (until == null) {
				data.EndDate = maxEndDate();
				data.EndTime = 0;
			} else {
				Calendar last = dateAt(until, beginAt.get(Calendar.HOUR_OF_DAY), beginAt.get(Calendar.MINUTE));
				while (repeat == Repeat.WEEKLY && last.get(Calendar.DAY_OF_WEEK) != beginAt.get(Calendar.DAY_OF_WEEK)
						|| repeat == Repeat.MONTHLY && last.get(Calendar.DAY_OF_MONTH) != beginAt.get(Calendar.DAY_OF_MONTH))
					last.add(Calendar.DATE, -1);
				setEnd(data, last.getTimeInMillis() + data.Duration * MINUTE);
			}
			return data;
		}
		case BY_WEEK:
		case BY_MONTH: {
			AccessData data = new AccessData();
			Calendar beginTime = (Calendar) m.get("BEGIN_TIME");
			Calendar endTime = (Calendar) m.get("END_TIME");
			boolean[] days = (boolean[]) m.get("SELECTED_DAYS");
			Calendar until = (Calendar) m.get("UNTIL");
			Calendar begin = (Calendar) m.get("BEGIN_DATE");
			begin = dateAt(begin, beginTime.get(Calendar.HOUR_OF_DAY), beginTime.get(Calendar.MINUTE));
			setStart(data, begin.getTimeInMillis());
			int beginMins = minsOfDay(beginTime), endMins = minsOfDay(endTime);
			boolean overnight = beginMins > endMins;
			data.Duration = overnight ? 24 * 60 - beginMins + endMins : endMins - beginMins;
			if (until == null) {
				data.EndDate = maxEndDate();
				data.EndTime = 0;
			} else {
				int untilDay = mode == Mode.BY_WEEK ? until.get(Calendar.DAY_OF_WEEK) : until.get(Calendar.DAY_OF_MONTH);
				Calendar last;
				if (days[untilDay]) {
					// The last day is a selected day: the right ends at its end time, on the next
					// day when the window runs overnight or ends at midnight.
					last = dateAt(until, endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE));
					if (overnight || endMins == 0)
						last.add(Calendar.DATE, 1);
				} else {
					last = dateAt(until, 0, 0);
					last.add(Calendar.DATE, 1);
				}
				setEnd(data, last.getTimeInMillis());
			}
			int shift = utcDayShift(begin.getTimeInMillis());
			if (mode == Mode.BY_WEEK) {
				data.WeekMark = toMark(shift(days, shift, 7));
				data.MonthMark = new byte[4];
			} else {
				data.WeekMark = 0;
				data.MonthMark = monthMark(toMark(shift(days, shift, 31)));
			}
			data.PatternNO = mode.ordinal();
			return data;
		}
		default:
			throw new IllegalArgumentException("No such mode!");
		}
	}

	public byte[] AccessData2Byte(AccessData data) {
		return AccessRight.AccessDataToByte(data);
	}

	/** The right in the first 16 bytes of AR_Info. */
	public AccessData Byte2AccessData(byte[] AR_Info) {
		return AccessRight.ToAccessData(Arrays.copyOf(AR_Info, 16));
	}

	/**
	 * The screen's values of a right: MODE and, by mode, BEGIN_DATE_TIME and END_DATE_TIME (by
	 * duration) or SELECTED_DAYS, BEGIN_TIME (the begin date at the begin time), END_TIME and
	 * UNTIL (null without an end), with REPEAT and COUNT. A right of no pattern this class makes
	 * reads as a window by duration.
	 */
	public Map<String, Object> AccessData2Param(AccessData data) {
		Map<String, Object> result = new HashMap<String, Object>();
		byte[] bytes = AccessData2Byte(data);
		if (Arrays.equals(bytes, AccessRight.Std_AccessData)) {
			result.put("MODE", Mode.ALL_TIME);
			return result;
		}
		if (Arrays.equals(bytes, AccessRight.once_access)) {
			result.put("MODE", Mode.ONE_TIME);
			return result;
		}
		long begin = (data.StartDate * 24L * 60 + data.StartTime) * MINUTE;
		long end = (data.EndDate * 24L * 60 + data.EndTime) * MINUTE;
		result.put("COUNT", Count.NO_LIMIT);
		if (data.PatternNO == Mode.BY_WEEK.ordinal() || data.PatternNO == Mode.BY_MONTH.ordinal()) {
			Mode mode = Mode.values()[data.PatternNO];
			Calendar beginTime = local(begin);
			Calendar endTime = local(begin + data.Duration * MINUTE);
			int shift = utcDayShift(begin);
			boolean[] days;
			if (mode == Mode.BY_WEEK) {
				days = shift(fromMark(data.WeekMark, 8), -shift, 7);
			} else {
				int mark = 0;
				for (int i = 0; i < 4; i++)
					mark |= (data.MonthMark[i] & 0xFF) << (8 * i);
				days = shift(fromMark(mark, 32), -shift, 31);
			}
			Calendar until = null;
			if (data.EndDate != maxEndDate() || data.EndTime != 0) {
				until = local(end);
				boolean overnight = minsOfDay(beginTime) > minsOfDay(endTime);
				if (minsOfDay(until) == 0 || overnight)
					until.add(Calendar.DATE, -1);
				until = dateAt(until, 0, 0);
			}
			result.put("MODE", mode);
			result.put("SELECTED_DAYS", days);
			result.put("BEGIN_TIME", beginTime);
			result.put("END_TIME", endTime);
			result.put("UNTIL", until);
			result.put("REPEAT", mode == Mode.BY_WEEK ? Repeat.WEEKLY : Repeat.MONTHLY);
			return result;
		}
		result.put("MODE", Mode.BY_DURATION);
		result.put("BEGIN_DATE_TIME", local(begin));
		result.put("END_DATE_TIME", local(end));
		result.put("REPEAT", Repeat.NEVER);
		result.put("UNTIL", null);
		if (data.PatternNO == Mode.BY_DURATION.ordinal() && (data.WeekMark != ALL_WEEK_DAYS || data.Duration < 24 * 60)) {
			// repeated: the first window, and the day the last one begins
			result.put("END_DATE_TIME", local(begin + data.Duration * MINUTE));
			result.put("REPEAT", data.WeekMark == ALL_WEEK_DAYS ? Repeat.DAILY : data.WeekMark != 0 ? Repeat.WEEKLY : Repeat.MONTHLY);
			if (data.EndDate != maxEndDate() || data.EndTime != 0)
				result.put("UNTIL", dateAt(local(end - data.Duration * MINUTE), 0, 0));
		}
		return result;
	}

	/** The four bytes of a 32-bit month mark, bit d%8 of byte d/8 for day d. */
	private static byte[] monthMark(int mark) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++)
			bytes[i] = (byte) (mark >>> (8 * i));
		return bytes;
	}

	private static int maxEndDate() {
		return (int) (Base.getMaxCalendar().getTimeInMillis() / DAY);
	}

	private static void setStart(AccessData data, long millis) {
		data.StartDate = (int) Math.floorDiv(millis, DAY);
		data.StartTime = (int) (Math.floorDiv(millis, MINUTE) - data.StartDate * 24L * 60);
	}

	private static void setEnd(AccessData data, long millis) {
		data.EndDate = (int) Math.floorDiv(millis, DAY);
		data.EndTime = (int) (Math.floorDiv(millis, MINUTE) - data.EndDate * 24L * 60);
	}

	/** +1 when the local date of the moment is a day after its UTC date, -1 a day before, else 0. */
	private static int utcDayShift(long millis) {
		long localDay = Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), DAY);
		return (int) Long.signum(localDay - Math.floorDiv(millis, DAY));
	}

	/** Moves every selected day (indices 1..n) back by shift days, wrapping around. */
	private static boolean[] shift(boolean[] days, int shift, int n) {
		boolean[] result = new boolean[days.length];
		for (int d = 1; d <= n; d++)
			if (days[d])
				result[Math.floorMod(d - 1 - shift, n) + 1] = true;
		return result;
	}

	private static int toMark(boolean[] days) {
		int mark = 0;
		for (int i = 0; i < days.length; i++)
			if (days[i])
				mark |= 1 << i;
		return mark;
	}

	private static boolean[] fromMark(int mark, int size) {
		boolean[] days = new boolean[size];
		for (int i = 1; i < size; i++)
			days[i] = (mark & (1 << i)) != 0;
		return days;
	}

	private static int minsOfDay(Calendar c) {
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/** The local date of date at hour:minute. */
	private static Calendar dateAt(Calendar date, int hour, int minute) {
		Calendar result = Calendar.getInstance();
		result.clear();
		result.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
		return result;
	}

	private static Calendar local(long millis) {
		Calendar result = Calendar.getInstance();
		result.setTimeInMillis(millis);
		return result;
	}
}
