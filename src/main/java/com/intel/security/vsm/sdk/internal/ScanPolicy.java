package com.intel.security.vsm.sdk.internal;

import java.util.List;

/**
 * Policy for scanning one object with a list of scanners and for choosing between two detections.
 */
public interface ScanPolicy {
	/**
	 * Counts returned by {@link #evaluate(List, ScanObject)}.
	 */
	public static class ScanCounts {
		public int found = 0;
		public int skipped = 0;
	}

	/**
	 * Merges two detections, returning the one to keep.
	 *
	 * @param current Current best match
	 * @param next New match to be considered
	 * @return The detection to keep
	 */
	public Detection merge(Detection current, Detection next);

	/**
	 * Evaluates the ScanObject against the given scanners.
	 *
	 * @param scanners List of Scanners
	 * @param object ScanObject to be evaluated
	 * @return The ScanCounts structure
	 */
	public ScanCounts evaluate(List<Scanner> scanners, ScanObject object);
}
