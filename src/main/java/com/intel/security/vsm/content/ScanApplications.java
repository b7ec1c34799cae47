package com.intel.security.vsm.content;

/**
 * Represents content type of application files to be passed into {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public class ScanApplications implements ScanSource
{
	/**
	 * Set only by the constructor. No setter exists, so it is fixed per instance.
	 */
	private boolean downloadedOnly;
	
	public ScanApplications(boolean downloadedOnly)
	{
		super();
		this.downloadedOnly = downloadedOnly;
	}
	
	public boolean isDownloadedOnly()
	{
		return downloadedOnly;
	}
}
