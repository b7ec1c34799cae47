/*
 * Immutable pairing of a root Detection with an array of EntryList steps, built only through
 * create.
 */
package com.intel.security.vsm.sdk.internal;

public final class ScanPlan {
	private Detection root = null;
	private EntryList[] steps = null;

	private ScanPlan(Detection root, EntryList[] entries){
		this.root = root;
		this.steps = entries;
	}

	public Detection getRoot(){
		return root;
	}

	static public ScanPlan create(Detection root, EntryList[] entries){
		return new ScanPlan(root, entries);
	}
}
