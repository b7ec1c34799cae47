/*
 * Hands either one message id or a list of ids straight to ScanMessageIds.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.List;

public class SmsMessageIds extends ScanMessageIds {

	public SmsMessageIds(int first) {
		super(first);
	}

	public SmsMessageIds(List<Integer> values) {
		super(values);
	}
}
