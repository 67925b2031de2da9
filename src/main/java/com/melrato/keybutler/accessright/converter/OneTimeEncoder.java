/*
 * Fills the given AccessData with a fixed one-time pattern: zero start, start time and duration,
 * end date from getMaxEndDate, and only the lowest bit of WeekMark and of the first MonthMark byte
 * set.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;

@Deprecated
class OneTimeEncoder extends Base {
	
	AccessData mResult;
	
	OneTimeEncoder(AccessData result) {
		mResult = result;
	}
	
	AccessData encode() {
		mResult.StartDate = 0;
		mResult.StartTime = 0;
		mResult.Duration = 0;
		mResult.EndDate = getMaxEndDate();
		mResult.EndTime = 0;
		mResult.WeekMark = 1<<0;
		mResult.MonthMark = new byte[4]; mResult.MonthMark[0] = 1<<0;
		return mResult;
	}
}
