package com.intel.security.vsm;

/**
 * Represents scan result of content item passed to {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public interface ScanResult {

	/**
	 * Key for getMeta. The cloud scan codes below are zero for success and a distinct negative
	 * number for each error.
	 */
	public static final String CLOUD_SCAN_ERROR = "com.security.intel.cloud.scan.error.code";
	
	public static final int CLOUD_SCAN_SUCCEED = 0x00000000;
	public static final int CLOUD_SCAN_ERROR_NO_VALID_RESPONSE = -1;
	public static final int CLOUD_SCAN_ERROR_NO_NETWORK = -2;
	public static final int CLOUD_SCAN_ERROR_COLLECT_SIGNATURE_FAILED = -3;
	public static final int CLOUD_SCAN_ERROR_CONNECT_TIMEOUT = -4;
	public static final int CLOUD_SCAN_ERROR_PARSE_RESPONSE_FAILED = -5;
	
	/**
	 * The item is clean (no threat was detected).
	 * 
	 * @see #getCategory()
	 */
	public static final int CATEGORY_CLEAN = 0x00000000;
	/**
	 * The item is risky (threat was detected).
	 * 
	 * @see #getCategory()
	 */
	public static final int CATEGORY_RISKY = 0x00000001;
	/**
	 * The category is not specified.
	 * 
	 * @see #getCategory()
	 */
	public static final int CATEGORY_UNSPECIFIED = 0x00000002;
	
	/**
	 * Scanned item category.
	 * 
	 * @return The category the item belongs to. 
	 * 
	 * @see #CATEGORY_CLEAN
	 * @see #CATEGORY_RISKY
	 * @see #CATEGORY_UNSPECIFIED
	 */
	int getCategory();
	
	/**
	 * Scanned item threat details (if risky).
	 *
	 * @return {@link Threat} details.
	 */
	Threat getThreat();

	/**
	 * Extra per-result values looked up by key, such as CLOUD_SCAN_ERROR. Callers must cast the
	 * returned Object.
	 */
	Object getMeta(String key);
}
