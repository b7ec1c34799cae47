package com.intel.security.vsm.sdk.internal;

import java.util.List;

public class IntValueList extends ScanMessageIds {

	public IntValueList(int first) {
		super(first);
	}

	public IntValueList(List<Integer> values) {
		super(values);
	}

}
