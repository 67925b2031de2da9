/*
 * Builds one editable row per 4-byte entry of the pending right and keeps the rows in mRows, in
 * the same order as mData's lists, so row i maps back to entry i and suspend flag i. Each row's
 * widgets are found again by their tags: "on", "day1" to "day7", "begin" and "end". Saving
 * rebuilds every entry and flag from those widgets into mData, publishes it and pops the back
 * stack. Going back publishes mData as it was read.
 */
package code.free.bipass;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melrato.ble.quaretor.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import nfc.api.AccessRight_4byte;

/**
 * The code-lock pattern page: one row per 4-byte entry of the pending right (bundle
 * "4byte_AR_Data"). An active row holds its days of the week and its hours; saving writes the
 * entries back as the pending right (AccessRight_4byte.temp_AccessData) and returns.
 *
 * An entry is [days, begin hour, end hour, 0]: bit d of the first byte is Calendar.DAY_OF_WEEK d
 * (1 = Sunday), the hours run from 0 to 24. An inactive row is four zero bytes, suspended ("1").
 */
public class Code_FreeMode extends Fragment {

	/**
	 * Static and set again on each onCreateView. makeRow and hourPicker build their views with it.
	 */
	public static FragmentActivity fa;
	public LinearLayout ll;
	private AccessRight_4byte.temp_AR_4byte mData;
	private final List<View> mRows = new ArrayList<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		ll = (LinearLayout) inflater.inflate(R.layout.code_free_mode, container, false);
		// SuspendFlag is read at the same index as AR_4byte, so it needs at least as many items.
		mData = (AccessRight_4byte.temp_AR_4byte) getArguments().getSerializable("4byte_AR_Data");

		((TextView) ll.findViewById(R.id.titleText)).setText(R.string.access_pattern);
		ImageButton save = (ImageButton) ll.findViewById(R.id.rightMenuBtn);
		save.setImageResource(R.drawable.a_save_n);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(onSaveClick);
		ImageButton back = (ImageButton) ll.findViewById(R.id.leftMenuBtn);
		back.setImageResource(R.drawable.a_back_n);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(onBackClick);

		LinearLayout list = (LinearLayout) ll.findViewById(R.id.code_pattern_list);
		mRows.clear();
		for (int i = 0; i < mData.AR_4byte.size(); i++) {
			// Any flag other than "1" makes the row active. For example, "0" is active.
			View row = makeRow(i, mData.AR_4byte.get(i), !"1".equals(mData.SuspendFlag.get(i)));
			list.addView(row);
			mRows.add(row);
		}
		return ll;
	}

	private View makeRow(int index, byte[] entry, boolean active) {
		LinearLayout row = new LinearLayout(fa);
		row.setOrientation(LinearLayout.VERTICAL);
		CheckBox on = new CheckBox(fa);
		on.setText(getString(R.string.access_pattern) + " " + (index + 1));
		on.setChecked(active);
		on.setTag("on");
		row.addView(on);

		LinearLayout days = new LinearLayout(fa);
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int d = 1; d <= 7; d++) {
			CheckBox day = (CheckBox) LayoutInflater.from(fa).inflate(R.layout.access_right_day, days, false);
			day.setText(names[d]);
			day.setTag("day" + d);
			// Day d uses bit d, so bit 0 is never read. For example, 0x42 sets bits 1 and 6, which
			// checks Sunday and Friday.
			day.setChecked(active && (entry[0] & (1 << d)) != 0);
			days.addView(day);
		}
		row.addView(days);

		LinearLayout hours = new LinearLayout(fa);
		// An inactive row offers 8 to 20 as its starting hours instead of its zero bytes.
		hours.addView(hourPicker("begin", 0, 23, active ? entry[1] : 8));
		hours.addView(hourPicker("end", 1, 24, active ? entry[2] : 20));
		row.addView(hours);
		return row;
	}

	private NumberPicker hourPicker(String tag, int min, int max, int value) {
		NumberPicker picker = new NumberPicker(fa);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		picker.setTag(tag);
		return picker;
	}

	private View.OnClickListener onSaveClick = new View.OnClickListener() {
		public void onClick(View v) {
			for (int i = 0; i < mRows.size(); i++) {
				View row = mRows.get(i);
				// A new array starts at zero. An unchecked row therefore saves four zero bytes,
				// and byte 3 is always 0.
				byte[] entry = new byte[4];
				if (((CheckBox) row.findViewWithTag("on")).isChecked()) {
					// For example, Monday (2) and Wednesday (4) give 0x04 | 0x10 = 0x14.
					for (int d = 1; d <= 7; d++)
						if (((CheckBox) row.findViewWithTag("day" + d)).isChecked())
							entry[0] |= (byte) (1 << d);
					// Picker ranges 0 to 23 and 1 to 24 fit in a signed byte without wrapping.
					entry[1] = (byte) ((NumberPicker) row.findViewWithTag("begin")).getValue();
					entry[2] = (byte) ((NumberPicker) row.findViewWithTag("end")).getValue();
					mData.SuspendFlag.set(i, "0");
				} else {
					mData.SuspendFlag.set(i, "1");
				}
				// This replaces the entry at the row's own index, which depends on mRows matching
				// the list order.
				mData.AR_4byte.set(i, entry);
			}
			AccessRight_4byte.temp_AccessData = mData;
			fa.getSupportFragmentManager().popBackStack();
		}
	};

	private View.OnClickListener onBackClick = new View.OnClickListener() {
		public void onClick(View v) {
			// the pending right stays as it was before this page
			AccessRight_4byte.temp_AccessData = mData;
			fa.getSupportFragmentManager().popBackStack();
		}
	};
}
