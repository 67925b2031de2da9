package com.melrato.keybutler.accessright.model;

/**
 * A clock time. A midnight end may be given as 24:00.
 */
public class Time {
	public int hourOfDay;
	public int min;

	public Time() {
	}
}
