package com.melrato.keybutler.accessright;

/**
 * The begin and end moments of a 16-byte access right as calendar fields (UTC, months 1 to 12),
 * as the cloud takes them.
 */
public class NDK_AR_Data {
	public int StartYear, Month_Start, Day_Start, Hr_Start, Min_Start;
	public int EndYear, Month_End, Day_End, Hr_End, Min_End;

	public NDK_AR_Data() {
	}
}
