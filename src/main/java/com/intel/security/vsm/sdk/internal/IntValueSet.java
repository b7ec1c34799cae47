package com.intel.security.vsm.sdk.internal;

import java.util.List;

public class IntValueSet extends ScanMessageIds {

	public IntValueSet(int first) {
		super(first);
	}

	public IntValueSet(List<Integer> values) {
		super(values);
	}
}
