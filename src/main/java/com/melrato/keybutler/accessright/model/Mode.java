/*
 * The five access-right modes, in the same order as ModeManager's radio buttons.
 */
package com.melrato.keybutler.accessright.model;

public enum Mode {
	ALL_TIME, ONE_TIME, BY_DURATION, BY_WEEK, BY_MONTH
}
