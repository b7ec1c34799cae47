package com.intel.security.vsm.sdk.internal;

/**
 * Notified when the result of the scanning returned by the cloud service.  This interface is not
 * for public use.
 */
interface CloudResultListener {
	/**
	 * Notify when cloud scanning result returned.
	 * 
	 * @param resp The reponse returned by cloud service.
	 */
    void onCloudResult(ScanResponse resp);
}
