package com.melrato.keybutler.accessright.model;

public enum Count {
	/** No limit on how many times the right may be used. */
	NO_LIMIT
}
