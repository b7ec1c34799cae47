package com.intel.security.vsm;

/**
 * The class allows to control real-time protection against threats (i.e. on-access scanning).
 * {@link #REAL_TIME_SCAN_PACKAGE} controls package scanning.
 * {@link #REAL_TIME_SCAN_FILE} controls file system scanning.
 * {@link #REAL_TIME_SCAN_MESSAGE} controls short/multimedia message scanning.
 *
 */
public interface RealTimeScan
{
	/**
	 * Message scanning name.
	 */
	public static final String REAL_TIME_SCAN_MESSAGE = "oas_message_scan";
	/**
	 * Package scanning name.
	 */
	public static final String REAL_TIME_SCAN_PACKAGE = "oas_package_scan";
	/**
	 * File system scanning name.
	 */
	public static final String REAL_TIME_SCAN_FILE = "oas_file_scan";

	/**
	 * Check if real-time scanning is enabled.
	 *
	 * @param name The name of the scanning. See {@link RealTimeScan#REAL_TIME_SCAN_FILE}, {@link RealTimeScan#REAL_TIME_SCAN_MESSAGE}
	 *			 and {@link RealTimeScan#REAL_TIME_SCAN_PACKAGE}.
	 * @return True in case if scanning enabled. Otherwise false.
	 */
	boolean isEnabled(String name);

	/**
	 * Enable specified real-time scanning.
	 *
	 * @param name The name of the scanning. See {@link RealTimeScan#REAL_TIME_SCAN_FILE}, {@link RealTimeScan#REAL_TIME_SCAN_MESSAGE}
	 *			 and {@link RealTimeScan#REAL_TIME_SCAN_PACKAGE}.
	 */
	void enable(String name);

	/**
	 * Disable specified real-time scanning.
	 *
	 * @param name The name of the scanning. See {@link RealTimeScan#REAL_TIME_SCAN_FILE}, {@link RealTimeScan#REAL_TIME_SCAN_MESSAGE}
	 *			 and {@link RealTimeScan#REAL_TIME_SCAN_PACKAGE}.
	 */
	void disable(String name);

	/**
	 * Set callback to listen antivirus scan events.
	 *
	 * @param name The name of the scanning. See {@link RealTimeScan#REAL_TIME_SCAN_FILE}, {@link RealTimeScan#REAL_TIME_SCAN_MESSAGE}
	 *			 and {@link RealTimeScan#REAL_TIME_SCAN_PACKAGE}.
	 * @param observer Obeserver to handle antivirus scan engine events.
	 *
	 * @see ScanObserver
	 */
	void setScanObserver(String name, ScanObserver observer);
	
	/**
	 * Set strategy that will be used during real-time scan.
	 *
	 * @param strategy Strategy to select scanning technology depending on scanning item.
	 *
	 * @see ScanStrategy
	 */
	void setScanStrategy(ScanStrategy strategy);
}
