package com.intel.security.vsm.content;

/**
 * Represents content type of application file to be passed into {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public class ScanApplication implements ScanSource
{
	private final String packageName;
	
	/**
	 * Identifies one app by package name. The name is stored as given, with no null or existence
	 * check.
	 */
	public ScanApplication(String packageName)
	{
		super();
		this.packageName = packageName;
	}

	public String getPackageName()
	{
		return packageName;
	}
	
	@Override
	public String toString()
	{
		return packageName;
	}
}
