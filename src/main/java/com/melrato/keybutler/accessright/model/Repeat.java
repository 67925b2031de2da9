/*
 * The repeat kinds; RepeatManager indexes its names by their order.
 */
package com.melrato.keybutler.accessright.model;

public enum Repeat {
	NEVER, DAILY, WEEKLY, MONTHLY
}
