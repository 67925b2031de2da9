/*
 * Keeps the editable state of an access right that repeats on chosen days and binds it to the
 * screen. The constructor copies its inputs, builds one check box per day and wires the header
 * clicks. Each box or picker change then writes back to a field, refreshes the texts and calls
 * setModified on the activity. Subclasses supply the layout, the day labels and which of the
 * weekly or monthly repeats applies. check validates the state and getResult hands on copies of
 * it; the begin date is fixed at construction, and the time pickers change only hour and minute.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The date section of a right that repeats on chosen days: the days (indices 1..n, index 0
 * unused), a daily window from the begin time to the end time (past midnight when the end is
 * earlier), and the last day (until; none for an open end). The right starts on the date of the
 * begin time.
 */
abstract class DaysManager extends DateTimeManager {

	private final boolean[] mDays;
	private final Calendar mBeginDate;
	private Calendar mBeginTime;
	private Calendar mEndTime;
	private Calendar mUntil;

	DaysManager(AccessRightActivity activity, int layoutId, boolean[] days, Calendar until, Calendar beginTime,
			Calendar endTime) {
		super(activity, layoutId);
		// Copied so that ticking boxes never changes the caller's array.
		mDays = days.clone();
		// Null keeps the end open; otherwise only the year, month and day of the given calendar
		// are kept.
		mUntil = until == null ? null : dateOf(until);
		mBeginDate = dateOf(beginTime);
		mBeginTime = (Calendar) beginTime.clone();
		mEndTime = (Calendar) endTime.clone();
		initDayBoxes();
		mActivity.ll.findViewById(R.id.begin_time_header).setOnClickListener(onBeginTimeClick);
		mActivity.ll.findViewById(R.id.end_time_header).setOnClickListener(onEndTimeClick);
		mActivity.ll.findViewById(R.id.days_until_header).setOnClickListener(onUntilClick);
		refreshTexts();
	}

	/** The label of day d. */
	abstract String dayLabel(int d);

	/**
	 * Returns a new calendar at midnight of c's year, month and day in the default time zone, so
	 * that before() in check compares whole days.
	 */
	private static Calendar dateOf(Calendar c) {
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return date;
	}

	private void initDayBoxes() {
		LinearLayout container = (LinearLayout) mActivity.ll.findViewById(R.id.days_container);
		LinearLayout row = null;
		// Starts at 1 because index 0 is not a day. A new row begins at d = 1, 8, 15, 22 and 29,
		// so a week's 8-slot array gives one row of 7, and a month's 32-slot array gives rows of
		// 7, 7, 7, 7 and 3.
		for (int d = 1; d < mDays.length; d++) {
			if ((d - 1) % 7 == 0) {
				row = new LinearLayout(AccessRightActivity.fa);
				container.addView(row);
			}
			CheckBox box = (CheckBox) LayoutInflater.from(AccessRightActivity.fa).inflate(R.layout.access_right_day, row, false);
			box.setText(dayLabel(d));
			// The tag carries the day index that onDayChecked writes back to.
			box.setTag(d);
			box.setChecked(mDays[d]);
			box.setOnCheckedChangeListener(onDayChecked);
			row.addView(box);
		}
	}

	private void refreshTexts() {
		((TextView) mActivity.ll.findViewById(R.id.begin_time_text)).setText(Dates.toString(mBeginTime, "HH:mm"));
		((TextView) mActivity.ll.findViewById(R.id.end_time_text)).setText(Dates.toString(mEndTime, "HH:mm"));
		((TextView) mActivity.ll.findViewById(R.id.days_until_text)).setText(mUntil == null
				? mActivity.getString(R.string.access_no_end) : Dates.toString(mUntil, DATE_FORMAT));
	}

	private CompoundButton.OnCheckedChangeListener onDayChecked = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton box, boolean checked) {
			mDays[(Integer) box.getTag()] = checked;
			mActivity.setModified();
		}
	};

	private void pickTime(final boolean begin) {
		Calendar time = begin ? mBeginTime : mEndTime;
		new TimePickerDialog(AccessRightActivity.fa, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Edits a copy and then swaps it in, so a calendar handed out earlier is not
				// changed and the date part stays as it was.
				Calendar c = (Calendar) (begin ? mBeginTime : mEndTime).clone();
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);
				if (begin)
					mBeginTime = c;
				else
					mEndTime = c;
				refreshTexts();
				mActivity.setModified();
			}
		}, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), true).show();
	}

	private View.OnClickListener onBeginTimeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pickTime(true);
		}
	};

	private View.OnClickListener onEndTimeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pickTime(false);
		}
	};

	private View.OnClickListener onUntilClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The last day cannot be picked before the begin date, which is the same bound that
			// check tests.
			RepeatManager.PickUntil(mActivity, mUntil, mBeginDate, new DateTimeDialog.Callback() {
				@Override
				public void onConfirm(Calendar calendar) {
					mUntil = calendar;
					refreshTexts();
					mActivity.setModified();
				}
			});
		}
	};

	/** A message when no day is chosen or the last day is before the first; else null. */
	@Override
	public String check() {
		boolean any = false;
		// Index 0 is skipped because it is not a day.
		for (int d = 1; d < mDays.length; d++)
			any |= mDays[d];
		if (!any)
			return mActivity.getString(R.string.access_no_day);
		if (mUntil != null && mUntil.before(mBeginDate))
			return mActivity.getString(R.string.access_end_before_start);
		return null;
	}

	@Override
	boolean isNeverRepeatable() {
		return false;
	}

	@Override
	boolean isDailyRepeatable() {
		return false;
	}

	@Override
	Calendar getMinimumUntilDate() {
		// Returns a copy, so the dialog cannot move the begin date.
		return (Calendar) mBeginDate.clone();
	}

	@Override
	Time getBeginTime() {
		Time time = new Time();
		time.hourOfDay = mBeginTime.get(Calendar.HOUR_OF_DAY);
		time.min = mBeginTime.get(Calendar.MINUTE);
		return time;
	}

	@Override
	Time getEndTime() {
		Time time = new Time();
		time.hourOfDay = mEndTime.get(Calendar.HOUR_OF_DAY);
		time.min = mEndTime.get(Calendar.MINUTE);
		// a midnight end is 24:00, as DurationManager reports it
		if (time.hourOfDay == 0 && time.min == 0)
			time.hourOfDay = 24;
		return time;
	}

	/** BEGIN_DATE, SELECTED_DAYS, BEGIN_TIME, END_TIME and UNTIL, as the encoder reads them. */
	@Override
	public Map<String, Object> getResult() {
		Map<String, Object> result = new HashMap<String, Object>();
		// Every value is a copy, so the encoder and later edits on this screen never share
		// objects.
		result.put("BEGIN_DATE", mBeginDate.clone());
		result.put("SELECTED_DAYS", mDays.clone());
		result.put("BEGIN_TIME", mBeginTime.clone());
		result.put("END_TIME", mEndTime.clone());
		result.put("UNTIL", mUntil == null ? null : mUntil.clone());
		return result;
	}
}
