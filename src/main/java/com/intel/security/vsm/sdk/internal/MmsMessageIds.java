/*
 * Hands either one message id or a list of ids straight to ScanMessageIds.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.List;

public class MmsMessageIds extends ScanMessageIds {

	public MmsMessageIds(int first) {
		super(first);
	}

	public MmsMessageIds(List<Integer> values) {
		super(values);
	}

}
