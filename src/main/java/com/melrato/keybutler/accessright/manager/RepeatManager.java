/*
 * Lets the user choose how the date section's range repeats and, for a duration range, its last
 * day. The date-time manager passed in decides which repeat kinds are offered and the earliest
 * last day. Each choice updates a field, refreshes the texts and calls setModified on the
 * activity. DaysManager shares PickUntil, so both last-day pickers are bounded the same way.
 */
package com.melrato.keybutler.accessright.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.converter.Base;
import com.melrato.keybutler.accessright.model.Repeat;
import com.melrato.keybutler.util.Dates;
import com.melrato.keybutler.util.ui.DateTimeDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The repeat section (repeat_container) of the access-right screen: how the date section's range
 * repeats, of the kinds that range allows, and for a range by duration the last day of the
 * repeats. Week and month sections keep their last day themselves.
 */
public class RepeatManager {

	/**
	 * Indexed by Repeat ordinal: NEVER, DAILY, WEEKLY, MONTHLY.
	 */
	public static final int[] NAMES = { R.string.repeat_never, R.string.repeat_daily, R.string.repeat_weekly,
			R.string.repeat_monthly };

	private final AccessRightActivity mActivity;
	private final DateTimeManager mDateTimeManager;
	private Repeat mRepeat;
	private Calendar mUntil;

	public RepeatManager(AccessRightActivity activity, Repeat repeat, Calendar until, DateTimeManager dtm) {
		mActivity = activity;
		mRepeat = repeat;
		mUntil = until;
		mDateTimeManager = dtm;
		mActivity.ll.findViewById(R.id.repeat_container).setVisibility(View.VISIBLE);
		mActivity.ll.findViewById(R.id.repeat_header).setOnClickListener(onRepeatClick);
		mActivity.ll.findViewById(R.id.until_header).setOnClickListener(onUntilClick);
		refreshTexts();
	}

	public Repeat getRepeat() {
		return mRepeat;
	}

	public Calendar getUntil() {
		return mUntil;
	}

	/**
	 * MONTHLY falls to the default branch.
	 */
	private boolean isAllowed(Repeat repeat) {
		switch (repeat) {
		case NEVER:
			return mDateTimeManager.isNeverRepeatable();
		case DAILY:
			return mDateTimeManager.isDailyRepeatable();
		case WEEKLY:
			return mDateTimeManager.isWeeklyRepeatable();
		default:
			return mDateTimeManager.isMonthlyRepeatable();
		}
	}

	private void refreshTexts() {
		((TextView) mActivity.ll.findViewById(R.id.repeat_text)).setText(NAMES[mRepeat.ordinal()]);
		// The last-day row appears only for a duration range that repeats; NEVER has no repeat to
		// end, and the week and month sections show their own last day.
		boolean hasUntil = mRepeat != Repeat.NEVER && mDateTimeManager instanceof DurationManager;
		mActivity.ll.findViewById(R.id.until_header).setVisibility(hasUntil ? View.VISIBLE : View.GONE);
		((TextView) mActivity.ll.findViewById(R.id.until_text)).setText(mUntil == null
				? mActivity.getString(R.string.access_no_end) : Dates.toString(mUntil, DateTimeManager.DATE_FORMAT));
	}

	private View.OnClickListener onRepeatClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog lists only the allowed kinds, so its index refers to allowed, not to
			// Repeat.values(); for example, if only NEVER and WEEKLY are allowed, which = 1 means
			// WEEKLY.
			final List<Repeat> allowed = new ArrayList<Repeat>();
			List<String> names = new ArrayList<String>();
			for (Repeat repeat : Repeat.values()) {
				if (isAllowed(repeat)) {
					allowed.add(repeat);
					names.add(mActivity.getString(NAMES[repeat.ordinal()]));
				}
			}
			new AlertDialog.Builder(AccessRightActivity.fa)
					.setTitle(R.string.repeat)
					.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choosing the current kind again leaves the screen unmodified.
							if (allowed.get(which) != mRepeat) {
								mRepeat = allowed.get(which);
								refreshTexts();
								mActivity.setModified();
							}
						}
					})
					.show();
		}
	};

	private View.OnClickListener onUntilClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PickUntil(mActivity, mUntil, mDateTimeManager.getMinimumUntilDate(), new DateTimeDialog.Callback() {
				@Override
				public void onConfirm(Calendar calendar) {
					mUntil = calendar;
					refreshTexts();
					mActivity.setModified();
				}
			});
		}
	};

	/** The last-day dialog (a date from min on, at first until or else min); the pick goes to callback. */
	static void PickUntil(AccessRightActivity activity, Calendar until, Calendar min, DateTimeDialog.Callback callback) {
		// Opens on the stored last day, or on min when there is none. It asks for a date only and
		// refuses dates before min or after 2099-12-31.
		new DateTimeDialog.Builder(AccessRightActivity.fa)
				.initialDate(until != null ? until : min)
				.initialTime(min)
				.minDate(min)
				.maxDate(Base.getMaxCalendar())
				.isAllDay(true)
				.title(activity.getString(R.string.access_until))
				.callback(callback)
				.build()
				.show();
	}
}
