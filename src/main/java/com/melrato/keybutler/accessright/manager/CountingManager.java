package com.melrato.keybutler.accessright.manager;

import android.widget.TextView;

import com.melrato.ble.quaretor.R;
import com.melrato.keybutler.accessright.AccessRightActivity;
import com.melrato.keybutler.accessright.model.Count;

/**
 * The use-count row of the access-right screen. The only count there is is no limit.
 */
public class CountingManager {

	private final Count mCount;

	public CountingManager(AccessRightActivity activity, Count count) {
		mCount = count;
		((TextView) activity.ll.findViewById(R.id.count_text)).setText(R.string.access_count_no_limit);
	}

	public Count getCount() {
		return mCount;
	}
}
