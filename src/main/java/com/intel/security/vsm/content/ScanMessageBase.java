package com.intel.security.vsm.content;

/**
 * Common type for single and grouped SMS and MMS sources. It declares no methods.
 */
public interface ScanMessageBase extends ScanSource
{
	// marker interface only
}
