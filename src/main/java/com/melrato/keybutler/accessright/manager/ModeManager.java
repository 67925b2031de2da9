/*
 * Shows the current mode as a checked radio button. When the user picks another mode, it records
 * it and has the activity rebuild its sections for that mode. BUTTONS is indexed by Mode ordinal,
 * so the array and the enum must keep the same order.
 */
package com.melrato.keybutler.accessright.manager;

import android.widget.RadioGroup;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Mode;

/**
 * The mode section of the access-right screen: one radio button per mode. Choosing another mode
 * rebuilds the screen's sections for it and marks the screen modified.
 */
public class ModeManager {

	private static final int[] BUTTONS = { R.id.mode_all_time, R.id.mode_one_time, R.id.mode_duration,
			R.id.mode_week, R.id.mode_month };

	private final AccessRightActivity mActivity;
	private final String mDID;
	private Mode mMode;

	public ModeManager(AccessRightActivity activity, Mode mode, String DID) {
		mActivity = activity;
		mMode = mode;
		mDID = DID;
		RadioGroup group = (RadioGroup) mActivity.ll.findViewById(R.id.mode_group);
		// The listener is detached while the initial button is checked, so setting up the screen
		// triggers no rebuild and does not mark it modified.
		group.setOnCheckedChangeListener(null);
		group.check(BUTTONS[mode.ordinal()]);
		group.setOnCheckedChangeListener(onModeChecked);
	}

	public Mode getMode() {
		return mMode;
	}

	private RadioGroup.OnCheckedChangeListener onModeChecked = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for (int i = 0; i < BUTTONS.length; i++) {
				// Checking the mode that is already current does nothing.
				if (BUTTONS[i] == checkedId && Mode.values()[i] != mMode) {
					mMode = Mode.values()[i];
					mActivity.resetManagersWith(mMode);
					mActivity.setModified();
				}
			}
		}
	};
}
