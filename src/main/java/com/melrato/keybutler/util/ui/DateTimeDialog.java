package com.melrato.keybutler.util.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date picker with a time picker below it. An all-day dialog shows the date only and keeps the
 * initial time. The picked moment is kept within the minimum and maximum dates (to the minute) and
 * handed to the callback on OK, with seconds and milliseconds cleared.
 */
public class DateTimeDialog {

	public interface Callback {
		void onConfirm(Calendar calendar);
	}

	private final AlertDialog mDialog;
	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;
	private final Builder mBuilder;

	private DateTimeDialog(Builder builder) {
		mBuilder = builder;
		LinearLayout layout = new LinearLayout(builder.mContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		mDatePicker = new DatePicker(builder.mContext);
		Calendar date = builder.mInitialDate != null ? builder.mInitialDate : Calendar.getInstance();
		mDatePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
		// The maximum is set first: a minimum after the picker's default maximum would be refused.
		if (builder.mMaxDate != null)
			mDatePicker.setMaxDate(builder.mMaxDate.getTimeInMillis());
		if (builder.mMinDate != null)
			mDatePicker.setMinDate(builder.mMinDate.getTimeInMillis());
		layout.addView(mDatePicker);

		mTimePicker = new TimePicker(builder.mContext);
		mTimePicker.setIs24HourView(true);
		Calendar time = builder.mInitialTime != null ? builder.mInitialTime : date;
		mTimePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
		mTimePicker.setMinute(time.get(Calendar.MINUTE));
		if (!builder.mIsAllDay)
			layout.addView(mTimePicker);

		mDialog = new AlertDialog.Builder(builder.mContext)
				.setTitle(builder.mTitle)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mBuilder.mCallback != null)
							mBuilder.mCallback.onConfirm(getPicked());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	/** The date and time now shown, kept within the minimum and maximum. */
	private Calendar getPicked() {
		Calendar result = Calendar.getInstance();
		result.clear();
		result.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mTimePicker.getHour(), mTimePicker.getMinute(), 0);
		if (mBuilder.mMinDate != null && result.before(mBuilder.mMinDate))
			result.setTimeInMillis(mBuilder.mMinDate.getTimeInMillis() / 60000 * 60000);
		if (mBuilder.mMaxDate != null && result.after(mBuilder.mMaxDate))
			result.setTimeInMillis(mBuilder.mMaxDate.getTimeInMillis() / 60000 * 60000);
		return result;
	}

	public void show() {
		mDialog.show();
	}

	public static class Builder {
		private final Context mContext;
		private Calendar mInitialDate, mInitialTime, mMinDate, mMaxDate;
		private boolean mIsAllDay;
		private String mTitle;
		private Callback mCallback;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder initialDate(Calendar date) {
			mInitialDate = date;
			return this;
		}

		public Builder initialTime(Calendar time) {
			mInitialTime = time;
			return this;
		}

		public Builder minDate(Calendar min) {
			mMinDate = min;
			return this;
		}

		public Builder maxDate(Calendar max) {
			mMaxDate = max;
			return this;
		}

		public Builder isAllDay(boolean allDay) {
			mIsAllDay = allDay;
			return this;
		}

		public Builder title(String title) {
			mTitle = title;
			return this;
		}

		public Builder callback(Callback callback) {
			mCallback = callback;
			return this;
		}

		public DateTimeDialog build() {
			return new DateTimeDialog(this);
		}
	}
}
