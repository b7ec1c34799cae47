/*
 * Scan object of type FILE for a filesystem path; the path serves as its location, identifier and
 * display name, and no in-memory data is supplied.
 */
package com.intel.security.vsm.sdk.internal;

public class FileScanObject extends ScanObject {
	private final String path;

	public FileScanObject(String path) {
		super(SourceType.FILE.getValue());
		this.path = path;
	}

	@Override
	public LocationType getType() {
		return LocationType.URI;
	}

	@Override
	public String getLocation() {
		return path;
	}

	@Override
	public byte[] getData() {
		return null;
	}

	@Override
	public String getIdentifier() {
		return path;
	}

	@Override
	public String getDisplayName() {
		return path;
	}
}
