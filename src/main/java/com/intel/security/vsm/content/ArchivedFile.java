package com.intel.security.vsm.content;

/**
 * An entry inside an archive: getOwner gives the containing source, and getPath gives the inner
 * path.
 */
public interface ArchivedFile extends ScanSource {
	/**
	 * Gets archive file that is owner of this entry.
	 * 
	 * @return The archive file that is owner of this entry.
	 * 
	 * @see ScanPath
	 */
	ScanSource getOwner();

	/**
	 * Gets path of this entry inside archive file.
	 * 
	 * @return The path.
	 */
	String getPath();
}
