package com.intel.security.vsm;

/**
 * Controls scan operation. Use cancel() method to force cancelling of scan operarion.
 * 
 *
 */
public interface ScanTask {
	/**
	 * Get current state of scanning.
	 * 
	 * @return The state
	 * 
	 * @see ScanState
	 */
	ScanState getState();
	
	/**
	 * Cancel scan operation.
	 */
	void cancel();
}
