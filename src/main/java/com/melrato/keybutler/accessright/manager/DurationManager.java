/*
 * Edits a one-off access window made of a begin and an end date-time. Picker dialogs and an
 * all-day toggle update the two calendars, and each change redraws the texts and switch and marks
 * the activity modified. An all-day window is one whose begin and end both sit at 00:00. Its end
 * is midnight of the day after the last day shown. The span also decides which repeat kinds are
 * allowed, and getResult hands both calendars out.
 */
package com.melrato.keybutler.accessright.manager;

import android.view.View;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.converter.Base;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import nfc.api.general_fun.LogException;

public class DurationManager extends DateTimeManager {

	public static final String TAG = "DurationManager";
	
	private Calendar mBegin;
	private Calendar mEnd;

	/**
	 * The layout must be inflated by the superclass before the views here are looked up. The data
	 * must be set before the texts and switch are refreshed, because both read mBegin and mEnd.
	 */
	public DurationManager(AccessRightActivity activity, Calendar begin, Calendar end) {
		super(activity, R.layout.access_right_duration);
		initData(begin, end);
		initGmtTexts();
		initListeners();
		refreshDateTimeTexts();
		refreshAllDaySwitch();
	}
	
	private void initData(Calendar begin, Calendar end) {
		// Works on clones with seconds and milliseconds cleared, so equality checks in the dialog
		// callbacks compare only down to the minute.
		mBegin = (Calendar) begin.clone(); mBegin.clear(Calendar.SECOND); mBegin.clear(Calendar.MILLISECOND);
		mEnd = (Calendar) end.clone(); mEnd.clear(Calendar.SECOND); mEnd.clear(Calendar.MILLISECOND);
	}
	
	private void initGmtTexts() {
		((TextView) mActivity.ll.findViewById(R.id.begin_date_gmt)).setText(Dates.getGmtString());
		((TextView) mActivity.ll.findViewById(R.id.end_date_gmt)).setText(Dates.getGmtString());
	}
	
	private void initListeners() {
		View header = mActivity.ll.findViewById(R.id.begin_header);
		header.setOnClickListener(onBeginHeaderClicked);
		
		header = mActivity.ll.findViewById(R.id.end_header);
		header.setOnClickListener(onEndHeaderClicked);
		
		View allDaySwitch = mActivity.ll.findViewById(R.id.all_day_switch_layout);
		allDaySwitch.setOnClickListener(onAllDaySwitchClick);
	}
	
	private void refreshDateTimeTexts() {

		TextView beginDateText = (TextView) mActivity.ll.findViewById(R.id.begin_date_text);
		TextView endDateText = (TextView) mActivity.ll.findViewById(R.id.end_date_text);
		
		if (isAllDay()) {
			beginDateText.setText(Dates.toString(mBegin, DATE_FORMAT));
			// an all-day end is stored as midnight of the following day
			Calendar calendar = (Calendar) mEnd.clone();
			calendar.add(Calendar.DATE, -1);
			endDateText.setText(Dates.toString(calendar, DATE_FORMAT));
		} else {
			beginDateText.setText(Dates.toString(mBegin, DATE_TIME_FORMAT));
			endDateText.setText(Dates.toString(mEnd, DATE_TIME_FORMAT));
		}
	}
	
	private void refreshAllDaySwitch() {
		if (isAllDay()) {
			turnOnAllDaySwitch();
		} else {
			turnOffAllDaySwitch();
		}
	}
	
	private void showBeginPickers() {
		try {
			// Today at 00:00 is the earliest selectable begin.
			Calendar minDate = Calendar.getInstance();
			minDate.set(Calendar.HOUR_OF_DAY, 0); minDate.set(Calendar.MINUTE, 0); minDate.clear(Calendar.SECOND); minDate.clear(Calendar.MILLISECOND);
			new DateTimeDialog.Builder(AccessRightActivity.fa)
							.initialDate(mBegin)
							.initialTime(mBegin)
							.minDate(minDate)
							.maxDate(Base.getMaxCalendar())
							.isAllDay(isAllDay())
							.title(mActivity.getString(R.string.start))
							.callback(onBeginDialogConfirm)
							.build()
							.show();
		} catch (Exception e) {
			new LogException(e);
		}
	}
	
	private void showEndPickers() {
		try {
			// The end must be at least one minute after the begin.
			Calendar minDate = (Calendar) mBegin.clone(); minDate.add(Calendar.MINUTE, 1);
			if (mEnd.equals(minDate)) mEnd.add(Calendar.SECOND, 10);
			new DateTimeDialog.Builder(AccessRightActivity.fa)
							.initialDate(mEnd)
							.initialTime(mEnd)
							.minDate(minDate)
							.maxDate(Base.getMaxCalendar())
							.isAllDay(isAllDay())
							.title(mActivity.getString(R.string.end))
							.callback(onEndDialogConfirm)
							.build()
							.show();
		} catch (Exception e) {
			new LogException(e);
		}
	}
	
	private View.OnClickListener onBeginHeaderClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showBeginPickers();
		}
	};
	
	private View.OnClickListener onEndHeaderClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			showEndPickers();
		}
	};
	
	private DateTimeDialog.Callback onBeginDialogConfirm = new DateTimeDialog.Callback() {

		@Override
		public void onConfirm(Calendar calendar) {
			// The dialog's Calendar object is kept as is, not copied. validateEnd runs before
			// redraw so an end that is no longer after the new begin is replaced first.
			if (!mBegin.equals(calendar)) {
				mBegin = calendar;
				validateEnd();
				validateRepeat();
				refreshDateTimeTexts();
				refreshAllDaySwitch();
				mActivity.setModified();
			}
		}
	};
	
	private DateTimeDialog.Callback onEndDialogConfirm = new DateTimeDialog.Callback() {

		@Override
		public void onConfirm(Calendar calendar) {
			if (!mEnd.equals(calendar)) {
				mEnd = calendar;
				validateRepeat();
				refreshDateTimeTexts();
				refreshAllDaySwitch();
				mActivity.setModified();
			}
		}
	};
	
	private View.OnClickListener onAllDaySwitchClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// All-day to timed: 08:00 to 20:00, with the end moved back a day because the all-day
			// end was the next midnight. For example, 3rd 00:00 → 6th 00:00 becomes 3rd 08:00 →
			// 5th 20:00.
			if (isAllDay()) {
				mBegin.set(Calendar.HOUR_OF_DAY, 8);
				mBegin.set(Calendar.MINUTE, 0);
				mEnd.set(Calendar.HOUR_OF_DAY, 20);
				mEnd.set(Calendar.MINUTE, 0);
				mEnd.add(Calendar.DATE, -1);
			} else {
				// Timed to all-day: the begin drops to midnight. An end not already at midnight
				// rounds up to the next midnight, so 5th 20:00 becomes 6th 00:00.
				mBegin.set(Calendar.HOUR_OF_DAY, 0);
				mBegin.set(Calendar.MINUTE, 0);
				if (mEnd.get(Calendar.HOUR_OF_DAY) != 0 || mEnd.get(Calendar.MINUTE) != 0) {
					mEnd.set(Calendar.HOUR_OF_DAY, 0);
					mEnd.set(Calendar.MINUTE, 0);
					mEnd.add(Calendar.DATE, 1);
				}
			}
			refreshDateTimeTexts();
			refreshAllDaySwitch();
			mActivity.setModified();
		}
	};
	
	/**
	 * Compares only DAY_OF_YEAR, not the year.
	 */
	private boolean isOverNightInLocalTimeZone() {
		return mBegin.get(Calendar.DAY_OF_YEAR) != mEnd.get(Calendar.DAY_OF_YEAR);
	}
	
	private void validateEnd() {
		// When the begin is at or after the end, the end becomes the begin plus one day at the
		// same clock time. For example, a begin of 10th 09:00 gives an end of 11th 09:00.
		if (mBegin.compareTo(mEnd) >= 0) {
			mEnd = (Calendar) mBegin.clone();
			mEnd.add(Calendar.DATE, 1);
			mEnd.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
			mEnd.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));	
		}
	}
	
	private boolean isAllDay() {
		return  mBegin.get(Calendar.HOUR_OF_DAY) == 0
			&& mBegin.get(Calendar.MINUTE) == 0
			&& mEnd.get(Calendar.HOUR_OF_DAY) == 0
			&& mEnd.get(Calendar.MINUTE) == 0;
	}
	
	private void validateRepeat() {
		
	}

	@Override
	public boolean isNeverRepeatable() {
		return true;
	}

	@Override
	public boolean isDailyRepeatable() {
		// Allowed when the span is at most 1440 minutes, so exactly one day still counts.
		int diffMins = Dates.diffInMinutes(mBegin, mEnd);
		return 1 * 24 * 60 >= diffMins;
	}

	@Override
	public boolean isWeeklyRepeatable() {
		int diffMins = Dates.diffInMinutes(mBegin, mEnd);
		// Allowed for spans up to 7 × 1440 = 10080 minutes, inclusive.
		return 7 * 24 * 60 >= diffMins;
	}

	@Override
	public boolean isMonthlyRepeatable() {
		int diffMins = Dates.diffInMinutes(mBegin, mEnd);	
		// Needs a span under 28 days (40320 minutes) and equal MONTH fields. The year is not
		// compared.
		boolean durationNotOverMonth = diffMins < 28 * 24 * 60;
		boolean inTheSameMonth =  mBegin.get(Calendar.MONTH) == mEnd.get(Calendar.MONTH);	
		return durationNotOverMonth && inTheSameMonth; 
	}

	@Override
	public Calendar getMinimumUntilDate() {
		Calendar result = (Calendar) mEnd.clone();
		int hour = result.get(Calendar.HOUR_OF_DAY);
		int min = result.get(Calendar.MINUTE);
		// An end at midnight, or an end on a later day than the begin, is itself the earliest end
		// for a repeat. For a same-day window ending 20:00 on the 5th, the result is the 6th at
		// 20:00.
		if (hour != 0 || min != 0) {
			if (!isOverNightInLocalTimeZone()) 
				result.add(Calendar.DATE, 1);
		}
		return result;
	}

	@Override
	public Time getBeginTime() {
		Time time = new Time();
		time.hourOfDay = mBegin.get(Calendar.HOUR_OF_DAY);
		time.min = mBegin.get(Calendar.MINUTE);
		return time;
	}

	@Override
	public Time getEndTime() {
		Time time = new Time();
		time.hourOfDay = mEnd.get(Calendar.HOUR_OF_DAY);
		time.min = mEnd.get(Calendar.MINUTE);
		
		// A midnight end is reported as 24:00, so it reads as the close of the day rather than its
		// start.
		if (time.hourOfDay == 0 && time.min == 0)
			time.hourOfDay = 24;
		
		return time;
	}

	@Override
	public Map<String, Object> getResult() {
		// The map holds mBegin and mEnd themselves, so later edits here show through in a map
		// already returned.
		Map<String, Object> result = new HashMap<String, Object>();	
		result.put("BEGIN_DATE_TIME", mBegin);
		result.put("END_DATE_TIME", mEnd);	
		return result;
	}

	@Override
	public String check() {
		// Returns null for every state of this manager.
		return null;
	}
}
