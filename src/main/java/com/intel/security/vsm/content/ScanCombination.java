package com.intel.security.vsm.content;

import java.util.Collection;

/**
 * The interface corresponds to a grouped content item.
 * Represents a group of scannable items combined into single virtual entry.
 *
 */
public interface ScanCombination extends ScanSource
{
	/**
	 * {@code ScanCombination} may consist of any number of scannable items.
	 *
	 * @return the collection of items included into the combination
	 */
	Collection<ScanSource> getSources();
}
