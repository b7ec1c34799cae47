package com.intel.security.vsm;

import com.intel.security.vsm.content.ScanSource;

/**
 * Represents current state of scan operation initiated via calling {@link VirusScan#scan(ScanSource, ScanObserver)}.
 *
 */
public interface ScanState {
	/**
	 * Scanning is preparing to start. Current value is "0".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_PREPARING = 0;
	/**
	 * Scanning is in progress. Current value is "1".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_SCANNING = 1;
	/**
	 * Scanning is completing. Current value is "2".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_COMPILING = 2;
	/**
	 * Scanning is going to be cancelled. Current value is "3".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_CANCELING = 3;
	/**
	 * Scanning has been cancelled (invoked {@link ScanTask#cancel()}). Current value is "4".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_CANCELED = 4;
	/**
	 * Scanning has encountered an error and cannot be continued. Current value is "5".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_FAILED = 5;
	/**
	 * Scanning finished without errors. Current value is "6".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_SUCCEEDED = 6;
	
	/**
	 * Gets current status of operation.
	 * 
	 * @return The status. See static values from this interface.
	 * 
	 * @see #STATUS_PREPARING
	 * @see #STATUS_SCANNING
	 * @see #STATUS_COMPILING
	 * @see #STATUS_CANCELING
	 * @see #STATUS_CANCELED
	 * @see #STATUS_FAILED
	 * @see #STATUS_SUCCEEDED
	 */
	int getStatus();

	/**
	 * Gets current progress of operation.
	 * 
	 * @return The progress status.
	 */
	float getProgress();
	
	/**
	 * Gets elapsed time.
	 * 
	 * @return Elapsed time.
	 */
	long getElapsedTime();
	
	/**
	 * Gets count of items scanned.
	 * 
	 * @return The items scanned.
	 */
	long getItemsScanned();
	
	/**
	 * Gets count of sub items scanned.
	 * 
	 * @return The sub items scanned.
	 */
	long getSubItemsScanned();
	
	/**
	 * Current item being scanned.
	 * 
	 * @return The current item.
	 * 
	 * @see ScanSource
	 */
	ScanSource getScanningItem();
}
