/*
 * Per-item choice of scan technologies: getTechnology returns a bit mask of the flags below, where
 * all bits set selects every technology.
 */
package com.intel.security.vsm;

import com.intel.security.vsm.content.ScanSource;

public interface ScanStrategy
{
	public static final int TECHNOLOGY_ALL = 0xFFFFFFFF;
	public static final int TECHNOLOGY_NONE = 0x00000000;
	public static final int TECHNOLOGY_SIGNATURES = 0x00000001;
	public static final int TECHNOLOGY_CLOUD = 0x00000002;

	int getTechnology(ScanSource content);
}
