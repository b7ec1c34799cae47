package com.intel.security.vsm;

/**
 * Callback to monitor update operation progress.
 *
 */
public interface UpdateObserver
{
	/**
	 * Updating completed successfully. Current value is "0".
	 *
	 * @see #onCompleted(int)
	 */
	public static final int RESULT_SUCCEEDED = 0;
	
	/**
	 * Updating was cancelled.
	 *
	 * @see #onCompleted(int)
	 */
	public static final int RESULT_CANCELED = 1;

	/**
	 * Updating failed with the specified error code.
	 *
	 * @see #onCompleted(int)
	 */
	public static final int RESULT_UPDATE_FAILED_IN_CONNECTED = -1;
	
	/**
	 * Updating failed with the specified error code.
	 *
	 * @see #onCompleted(int)
	 */
	public static final int RESULT_UPDATE_FAILED_IN_DATDL = -2;

	/**
	 * This callback is called when the update has started.
	 */
	void onStarted();

	/**
	 * This callback is called when the update is completed (successfully or not).
	 * 
	 * @param result Either {@link #RESULT_SUCCEEDED}, {@link #RESULT_CANCELED} or error code.
	 */
	void onCompleted(int result);
}
