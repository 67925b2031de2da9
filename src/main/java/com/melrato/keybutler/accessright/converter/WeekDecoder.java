/*
 * canHandle returns false in every case, and decodeTo only keeps the given map and writes
 * Mode.BY_WEEK into it under the "MODE" key.
 */
package com.melrato.keybutler.accessright.converter;

import com.melrato.keybutler.accessright.model.AccessData;
import com.melrato.keybutler.accessright.model.Mode;

import java.util.Map;

@Deprecated
public class WeekDecoder extends Base {
	
	private Map<String, Object> mParams;

	WeekDecoder(AccessData encoded) {
	}
	
	boolean canHandle() {
		return false;
	}

	void decodeTo(Map<String, Object> params) {
		mParams = params;
		mParams.put("MODE", Mode.BY_WEEK);
	}
}
