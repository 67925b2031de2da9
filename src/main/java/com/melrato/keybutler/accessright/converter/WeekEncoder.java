/*
 * Turns a weekly schedule read from a parameter map into AccessData fields. The constructor reads
 * the calendars and strips the fields each one should not carry, and then encode fills the start
 * date, start minute and duration. After that it fills the end date and minute, the weekday bits
 * and an empty MonthMark. When the begin moment falls on a different weekday in UTC than in local
 * time, the selected days are shifted by one before the bits are built.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.util.Dates;

import java.util.Calendar;
import java.util.Map;

@Deprecated
class WeekEncoder extends Base {
	
	private Calendar mBeginDate;
	private boolean [] mSelectedDays;
	private Calendar mBeginTime;
	private Calendar mEndTime;
	private Calendar mUntil;
	private AccessData mResult;
	
	/**
	 * BEGIN_DATE, BEGIN_TIME and END_TIME must be present, or the cleanup below fails on null.
	 * UNTIL may be null, which means no end. The Calendar objects are cleared in place, so the
	 * caller's instances change too.
	 */
	WeekEncoder(AccessData result, Map<String, Object> params) {
		mResult = result;
		mBeginDate = (Calendar) params.get("BEGIN_DATE");
		mSelectedDays = (boolean []) params.get("SELECTED_DAYS");
		mBeginTime = (Calendar) params.get("BEGIN_TIME");
		mEndTime = (Calendar) params.get("END_TIME");
		mUntil = (Calendar) params.get("UNTIL");
		cleanCalendarsRedundantValues();
	}
	
	AccessData encode() {
		encodeInitialPart();
		encodeRepeatPart();
		return mResult;
	}
	
	private void encodeInitialPart() {
		Calendar beginDateTime = getBeginDateTime();
		mResult.StartDate = toDays(beginDateTime.getTimeInMillis());
		// Minutes past the start of StartDate: total minutes less StartDate's days times 1440.
		mResult.StartTime = toMins(beginDateTime.getTimeInMillis()) - mResult.StartDate * 24 * 60;
		mResult.Duration = getDuration();
	}
	
	private void encodeRepeatPart() {
		encodeWeeklyRepeat();
	}
	
	private void encodeWeeklyRepeat() {
		// Without UNTIL the schedule runs to the maximum end date at minute 0.
		if (mUntil == null) {
			mResult.EndDate = getMaxEndDate();
			mResult.EndTime = 0;			
		}
		else {
			Calendar weeklyUntil = getWeeklyUntil();
			mResult.EndDate = toDays(weeklyUntil.getTimeInMillis());
			mResult.EndTime = toMins(weeklyUntil.getTimeInMillis()) - mResult.EndDate * 24 * 60;
		}
		boolean [] selectedDays = mSelectedDays;
		if (!localWeekdayEqualsUtcWeekday()) 
			selectedDays = shift(selectedDays);
		mResult.WeekMark = getWeekMark(selectedDays);
		mResult.MonthMark = new byte[4];
	}

	/**
	 * Works only on clock times, so a window never spans more than one day. For example,
	 * 08:00–20:00 gives 1200−480 = 720 minutes. An overnight 22:00–02:00 gives 1440−1320+120 = 240
	 * minutes.
	 */
	private int getDuration() {
		long begin = mBeginTime.get(Calendar.HOUR_OF_DAY) * 60 + mBeginTime.get(Calendar.MINUTE);
		long end = mEndTime.get(Calendar.HOUR_OF_DAY) * 60 + mEndTime.get(Calendar.MINUTE);
		long duration = isOverNightInLocalTimeZone() ? (24 * 60 - begin + end) : (end - begin);
		return (int) duration;
	}
	
	/**
	 * mSelectedDays is indexed by Calendar.DAY_OF_WEEK, which runs from 1 to 7, so the array needs
	 * at least 8 entries. If the UNTIL day is selected, the end is that day's end time, moved a
	 * day later when the end is midnight or the window runs overnight. Otherwise hour 24 rolls the
	 * calendar to the next midnight.
	 */
	private Calendar getWeeklyUntil() {
		Calendar until = (Calendar) mUntil.clone();
		int weekday = until.get(Calendar.DAY_OF_WEEK);
		if (mSelectedDays[weekday]) {
			int hour = mEndTime.get(Calendar.HOUR_OF_DAY);
			int minute = mEndTime.get(Calendar.MINUTE);
			until.set(Calendar.HOUR_OF_DAY, hour);
			until.set(Calendar.MINUTE, minute);
			if (hour == 0 && minute == 0) until.add(Calendar.DATE, 1);
			else if (isOverNightInLocalTimeZone()) until.add(Calendar.DATE, 1);
		} else {
			until.set(Calendar.HOUR_OF_DAY, 24);
			until.set(Calendar.MINUTE, 0);
		}
		return until;
	}
	
	private Calendar getBeginDateTime() {
		Calendar result = (Calendar) mBeginDate.clone();
		result.set(Calendar.HOUR_OF_DAY, mBeginTime.get(Calendar.HOUR_OF_DAY));
		result.set(Calendar.MINUTE, mBeginTime.get(Calendar.MINUTE));
		return result;
	}
	
	private boolean localWeekdayEqualsUtcWeekday() {
		Calendar calendar = getBeginDateTime();
		int localWeekday = calendar.get(Calendar.DAY_OF_WEEK);
		// Changing the zone keeps the instant, so the weekday is recomputed in UTC for the same
		// moment.
		calendar.setTimeZone(UTC_TIME_ZONE);
		return localWeekday == calendar.get(Calendar.DAY_OF_WEEK);
	}
	
	private boolean isOverNightInLocalTimeZone() {
		return mBeginTime.get(Calendar.HOUR_OF_DAY) * 60 + mBeginTime.get(Calendar.MINUTE)
				> mEndTime.get(Calendar.HOUR_OF_DAY) * 60 + mEndTime.get(Calendar.MINUTE);
	}
		
	/**
	 * A positive offset means the local weekday is ahead of UTC, so the days move back one. A
	 * negative offset moves them forward one. The method is only reached when the weekdays differ,
	 * which a zero offset cannot cause.
	 */
	private boolean [] shift(boolean [] selectedDays) {
		int diff = Dates.getGmtOffsetInMillis(mBeginDate);
		if (diff > 0) return shiftBySubtractOne(selectedDays);
		else if (diff < 0) return shiftByAddOne(selectedDays);
		else throw new IllegalArgumentException("Should not be here.");
	}
	
	/**
	 * Keeps only the date in the date calendars and only the hour and minute in the time
	 * calendars. This lets later set and get calls combine them without stray seconds or dates.
	 */
	private void cleanCalendarsRedundantValues() {
		mBeginDate.clear(Calendar.HOUR_OF_DAY);
		mBeginDate.clear(Calendar.MINUTE);
		mBeginDate.clear(Calendar.SECOND);
		mBeginDate.clear(Calendar.MILLISECOND);
		mBeginTime.clear(Calendar.YEAR);
		mBeginTime.clear(Calendar.MONTH);
		mBeginTime.clear(Calendar.DATE);
		mBeginTime.clear(Calendar.SECOND);
		mBeginTime.clear(Calendar.MILLISECOND);
		mEndTime.clear(Calendar.YEAR);
		mEndTime.clear(Calendar.MONTH);
		mEndTime.clear(Calendar.DATE);
		mEndTime.clear(Calendar.SECOND);
		mEndTime.clear(Calendar.MILLISECOND);
		if (mUntil != null) {
			mUntil.clear(Calendar.HOUR_OF_DAY);
			mUntil.clear(Calendar.MINUTE);
			mUntil.clear(Calendar.SECOND);
			mUntil.clear(Calendar.MILLISECOND);
		}
	}
}
