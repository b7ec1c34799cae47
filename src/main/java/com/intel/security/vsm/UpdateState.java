package com.intel.security.vsm;

/**
 * Represents current state of virus signatures downloading.
 *
 */
public interface UpdateState {
	/**
	 * Updating is preparing to start. Current value is "0".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_PREPARING = 0;
	/**
	 * Connecting is in progress. Current value is "1".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_CONNECTING = 1;
	/**
	 * Downloading of new content is in progress. Current value is "2".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_DOWNLOADING = 2;
	/**
	 * Installing new database. Current value is "3".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_INSTALLING = 3;
	/**
	 * Updating is going to be cancelled. Current value is "4".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_CANCELING = 4;
	/**
	 * Downloading has been cancelled (invoked {@link UpdateTask#cancel()}). Current value is "5".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_CANCELED = 5;
	/**
	 * Downloading has encountered an error and cannot be continued. Current value is "6".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_FAILED = 6;
	/**
	 * Downloading finished without errors. Current value is "7".
	 * 
	 * @see #getStatus()
	 */
	public static final int STATUS_SUCCEEDED = 7;
	
	/**
	 * Gets current status of operation.
	 * 
	 * @return The status. See static values from this interface.
	 * 
	 * @see #STATUS_PREPARING
	 * @see #STATUS_CONNECTING
	 * @see #STATUS_DOWNLOADING
	 * @see #STATUS_INSTALLING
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
}
