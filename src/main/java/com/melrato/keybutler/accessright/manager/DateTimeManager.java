/*
 * Base for the screens that edit when an access right applies. The constructor inflates a subclass
 * layout into the activity's date/time container, replacing whatever was shown there. Subclasses
 * toggle the shared all-day switch drawing, report which repeat kinds their span allows, and give
 * begin and end times plus a result map for the activity to read. A RepeatManager can be attached
 * afterwards through the fluent setter.
 */
package com.melrato.keybutler.accessright.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Time;
import com.melrato.keybutler.util.ui.Dimension;

import java.util.Calendar;
import java.util.Map;

public abstract class DateTimeManager {

	AccessRightActivity mActivity;
	RepeatManager mRepeatManager;
	
    /**
     * Patterns passed to Dates.toString by subclasses. The date-only one is used for all-day
     * ranges.
     */
    public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";
    public static final String DATE_noYear_FORMAT = "MM/dd";
    public static final String DATE_FORMAT = "yyyy/MM/dd";
	
	protected DateTimeManager(AccessRightActivity activity, int layoutId) {		
		mActivity = activity;
		// Runs before any subclass field is set, so subclass constructors can look up views from
		// the new layout right away.
		inflateLayout(layoutId);
	}
	
	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public DateTimeManager setRepeatManager(RepeatManager mngr) {
		mRepeatManager = mngr;
		return this;
	}
    
	private void inflateLayout(int layoutId) {
		FrameLayout frameLayout = (FrameLayout) mActivity.ll.findViewById(R.id.date_time_container);
		View child = AccessRightActivity.fa.getLayoutInflater().inflate(layoutId, null);
		// Clears the container first, so only one manager's layout is ever shown there at a time.
		frameLayout.removeAllViews();
		frameLayout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Aligns the circle to the right edge of the switch background, with a −5 dp right margin, and
	 * swaps in the "on" images. The view is rebuilt from fresh layout params each time, so
	 * repeated calls do not stack rules.
	 */
	protected void turnOnAllDaySwitch() {
		ImageView circle = (ImageView) mActivity.ll.findViewById(R.id.all_day_switch_circle);
		ImageView background = (ImageView) mActivity.ll.findViewById(R.id.all_day_switch_bg);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, background.getId());
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParams.rightMargin = (int) Dimension.convertDpToPx(AccessRightActivity.fa, -5);
		int topMargin = (int) Dimension.convertDpToPx(AccessRightActivity.fa, 0);
		circle.setLayoutParams(layoutParams);
		circle.setPadding(0, topMargin, 0, 0);
		circle.setImageResource(R.drawable.switch_circle_on);
		background.setImageResource(R.drawable.bg_switch_on);
	}
	
	/**
	 * Mirror of turnOnAllDaySwitch: aligns the circle left with a −1 dp margin and 2 dp top
	 * padding, then swaps in the "off" images.
	 */
	protected void turnOffAllDaySwitch() {
		ImageView circle = (ImageView) mActivity.ll.findViewById(R.id.all_day_switch_circle);
		ImageView background = (ImageView) mActivity.ll.findViewById(R.id.all_day_switch_bg);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_LEFT, background.getId());
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParams.leftMargin = (int) Dimension.convertDpToPx(AccessRightActivity.fa, -1);
		int topMargin = (int) Dimension.convertDpToPx(AccessRightActivity.fa, 2);
		circle.setLayoutParams(layoutParams);
		circle.setPadding(0, topMargin, 0, 0);
		circle.setImageResource(R.drawable.switch_circle_off);
		background.setImageResource(R.drawable.bg_switch_off);
	}
	
	abstract public String check();
	
	abstract boolean isNeverRepeatable();
	
	abstract boolean isDailyRepeatable();
	
	abstract boolean isWeeklyRepeatable();
	
	abstract boolean isMonthlyRepeatable();
	
	/**
	 * Earliest date a repeat may end on for the current span.
	 */
	abstract Calendar getMinimumUntilDate();
	
	abstract Time getBeginTime();
	
	/**
	 * Subclass implementations may report midnight as hour 24.
	 */
	abstract Time getEndTime();
	
	abstract public Map<String, Object> getResult();
 }
