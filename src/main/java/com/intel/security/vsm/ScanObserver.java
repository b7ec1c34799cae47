package com.intel.security.vsm;

import com.intel.security.vsm.content.ScanSource;

/**
 * Callback to monitor scan operation progress.
 *
 */
public interface ScanObserver
{
	/**
	 * Scanning completed successfully. Current value is "0".
	 *
	 * @see #onCompleted(int)
	 */
	public static final int RESULT_SUCCEEDED = 0;
	/**
	 * The operation was canceled. Current value is "1".
	 * 
	 * @see #onCompleted(int)
	 */
	public static final int RESULT_CANCELED = 1;
	/**
	 * An error occurred during operation. Current value is "2".
	 * 
	 * @see #onCompleted(int)
	 */
	public static final int RESULT_FAILED = 2;
	
	/**
	 * This callback is called when scan operation has started.
	 */
	void onStarted();
	
	/**
	 * This callback is called when scan operation is completed (successfully or not).
	 * 
	 * @param result The result of operation. See static values from this interface.
	 * 
	 * @see #RESULT_SUCCEEDED
	 * @see #RESULT_CANCELED
	 * @see #RESULT_FAILED
	 */
	void onCompleted(int result);

	/**
	 * This callback is called to report of the particular item is scanned.
	 * See {@link ScanSource} and it's implementations for details.
	 * 
	 * @param item The item scanned.
	 * 
	 * @param result The result of scanning.
	 */
	void onScanned(ScanSource item, ScanResult result);
}
