package com.intel.security.vsm;

/**
 * Controls download process of new virus signatures database.
 * 
 *
 */
public interface UpdateTask {
	/**
	 * Get current state of updating.
	 * 
	 * @return The state
	 * 
	 * @see UpdateState
	 */
	UpdateState getState();

	/**
	 * Cancels update operation.
	 */
	void cancel();
}
