package com.melrato.keybutler.accessright;

import com.melrato.keybutler.accessright.model.AccessData;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads the begin and end moments out of a 16-byte access right.
 */
public class NDK_Convert16 {

	public NDK_Convert16() {
	}

	/** Begin (StartDate, StartTime) and end (EndDate, EndTime) of the right, in UTC. */
	public NDK_AR_Data Byte2Desc(byte[] ar16) {
		AccessData data = new NDK_Convert2AccessData().Byte2AccessData(ar16);
		NDK_AR_Data desc = new NDK_AR_Data();
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis((data.StartDate * 24L * 60 + data.StartTime) * 60 * 1000);
		desc.StartYear = c.get(Calendar.YEAR);
		desc.Month_Start = c.get(Calendar.MONTH) + 1;
		desc.Day_Start = c.get(Calendar.DAY_OF_MONTH);
		desc.Hr_Start = c.get(Calendar.HOUR_OF_DAY);
		desc.Min_Start = c.get(Calendar.MINUTE);
		c.setTimeInMillis((data.EndDate * 24L * 60 + data.EndTime) * 60 * 1000);
		desc.EndYear = c.get(Calendar.YEAR);
		desc.Month_End = c.get(Calendar.MONTH) + 1;
		desc.Day_End = c.get(Calendar.DAY_OF_MONTH);
		desc.Hr_End = c.get(Calendar.HOUR_OF_DAY);
		desc.Min_End = c.get(Calendar.MINUTE);
		return desc;
	}
}
