package com.intel.security.vsm.content;

/**
 * Represents any path in the file system as content type to be passed into {@link VirusScan} instance via
 * {@link VirusScan#scan(ScanSource, ScanObserver)}
 *
 */
public class ScanPath implements ScanSource
{
	/**
	 * Stored exactly as given. No normalisation or existence check is done here.
	 */
	private final String path;
	
	public ScanPath(String path)
	{
		super();
		this.path = path;
	}
	
	public String getPath()
	{
		return path;
	}
	
	@Override
	public String toString()
	{
		return path;
	}
}
