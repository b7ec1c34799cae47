package com.intel.security.vsm.content;

/**
 * The interface corresponds to a scannable content entry.
 * In general scanning entry may be a file, application, message or a combination of several items.
 *
 */
public interface ScanSource
{
	// marker interface only
}
