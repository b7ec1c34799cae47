/*
 * Scan result for the risky category that carries the detected threat and a metadata map. The map
 * ignores null values and null or empty keys.
 */
package com.intel.security.vsm.sdk.internal;

import android.text.TextUtils;

import com.intel.security.vsm.ScanResult;
import com.intel.security.vsm.Threat;

import java.util.HashMap;

public class ThreatScanResult implements ScanResult {

	private Threat threat;
	private HashMap<String, Object> meta = new HashMap<String, Object>();

	/**
	 * The threat is stored as given, so getThreat may return null if null was passed.
	 */
	public ThreatScanResult(Threat threat) {

		this.threat = threat;
	}

	@Override
	public int getCategory() {

		return CATEGORY_RISKY;
	}

	@Override
	public Threat getThreat() {

		return this.threat;
	}

	@Override
	public Object getMeta(String key) {
		return meta.get(key);
	}

	public void putMeta(String key, Object value) {
		// Rejected entries are dropped silently, leaving any earlier value for that key in place.
		if (value != null && !TextUtils.isEmpty(key)) {
			meta.put(key, value);
		}
	}

}
