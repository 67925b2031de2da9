package com.melrato.keybutler.util.ui;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions for laying out views in code.
 */
public class Dimension {

	private Dimension() {
	}

	/** dp to pixels at the screen density of context. */
	public static float convertDpToPx(Context context, float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
