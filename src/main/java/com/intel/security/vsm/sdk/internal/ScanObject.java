/*
 * Base for items handed to scanners, carrying a fixed scan type plus mutable priority, active and
 * checked flags and a best score. Subclasses say whether content is reached through a location or
 * raw data.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ScanObject extends PropertyBag {
	private final String scanType;
	private int priority = 0;
	/**
	 * Each object starts active and unchecked; both flags change in one direction only through
	 * deactivate and markChecked.
	 */
	private AtomicBoolean active = new AtomicBoolean(true);
	private AtomicBoolean checked = new AtomicBoolean(false);
	private int score = Integer.MIN_VALUE;

	protected ScanObject(String scanType){
		this.scanType = scanType;
		LeakTracer.track(this, "ScanObj");
	}

	public enum LocationType {
		URI,
		DATA
	}

	public final String getScanType() {
		return scanType;
	}

	public final void setPriority(int priority){
		this.priority = priority;
	}

	public final int getPriority(){
		return this.priority;
	}

	public final boolean isActive() {
		return this.active.get();
	}

	public final void deactivate() {
		this.active.set(false);
	}

	public final boolean isChecked() {
		return checked.get();
	}

	public final void markChecked() {
		checked.set(true);
	}

	/**
	 * Keeps the highest score seen. Starting from Integer.MIN_VALUE, the first update always
	 * replaces it; a later 5 and then 3 leaves 5.
	 */
	public final void updateScore(int score) {
		if (score > this.score) {
			this.score = score;
		}
	}

	public final int getScore() {
		return this.score;
	}

	public abstract LocationType getType();
	public abstract String getLocation();
	public abstract byte[] getData();
	public abstract String getDisplayName();
	public abstract String getIdentifier();
}
