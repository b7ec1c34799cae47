package com.intel.security.vsm;

import com.intel.security.Properties;
import com.intel.security.vsm.content.ScanSource;

/**
 * Invoked via calling {@link SecurityContext#getService(android.content.Context, String)},
 * using service key defined in {@link SecurityContext#VIRUS_SCAN}.
 * 
 *
 */
public interface VirusScan
{
	/**
	 * Invokes scanning operation.
	 * 
	 * @param content
	 *            {@link ScanSource} The item that is passed into scan engine
	 *            for examining.
	 * 
	 * @param observer
	 *            {@link ScanObserver} The observer class to monitor scanning
	 *            process.
	 * 
	 * @return Scan task controller
	 */
	public ScanTask scan(ScanSource content, ScanObserver observer);

	/**
	 * Invokes scanning operation.
	 * 
	 * @param content
	 *            {@link ScanSource} The item that is passed into scan engine for examining.
	 * 
	 * @param strategy
	 * 			  {@link ScanStrategy} 
	 * 
	 * @param observer
	 *            {@link ScanObserver} The observer class to monitor scanning
	 *            process.
	 * 
	 * @return Scan task controller
	 */
	public ScanTask scan(ScanSource content, ScanStrategy strategy, ScanObserver observer);

	/**
	 * Invokes update process.
	 * 
	 * @param observer
	 *            {@link UpdateObserver} The observer class to monitor updating
	 *            process.
	 * 
	 * @return Update task controller
	 */
	public UpdateTask update(UpdateObserver observer);

	/**
	 * Typed settings store, read and written through the keys in Properties, such as the version
	 * and cloud timeout keys.
	 */
	public Properties getProperties();

	/**
	 * Controls real-timne protection
	 * 
	 * @see RealTimeScan
	 */
	RealTimeScan getRealTimeScan();
}
