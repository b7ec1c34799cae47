/*
 * Scan result for the unspecified category: it carries no threat and holds a metadata map that
 * ignores null values and empty keys.
 */
package com.intel.security.vsm.sdk.internal;

import android.text.TextUtils;

import com.intel.security.vsm.ScanResult;
import com.intel.security.vsm.Threat;

import java.util.HashMap;

public class OtherScanResult implements ScanResult {

	private HashMap<String, Object> meta = new HashMap<String, Object>();

	@Override
	public int getCategory() {

		return CATEGORY_UNSPECIFIED;
	}

	@Override
	public Threat getThreat() {

		return null;
	}

	@Override
	public Object getMeta(String key) {
		// Null when the key was never stored or was rejected by putMeta.
		return meta.get(key);
	}

	public void putMeta(String key, Object value) {
		if (value != null && !TextUtils.isEmpty(key)) {
			meta.put(key, value);
		}
	}

}
