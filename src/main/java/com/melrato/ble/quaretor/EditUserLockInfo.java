package com.melrato.ble.quaretor;

import com.melrato.keybutler.accessright.model.AccessData;

/**
 * The client edit screen of a lock. Only its return point from the access-right screen is here.
 */
public class EditUserLockInfo {

	/** The right last edited on the access-right screen, waiting for this screen to send it. */
	static AccessData mAccessData;

	/** Takes back the right edited on the access-right screen (an update not made through the cloud). */
	public static void BackFromAccess(AccessData data) {
		mAccessData = data;
	}
}
