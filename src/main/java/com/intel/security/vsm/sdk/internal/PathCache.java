package com.intel.security.vsm.sdk.internal;

/**
 * Cache of paths. This is a lightweight way to store paths, without paying the
 * memory cost of Strings, but still retaining the advantages of a
 * Set&lt;String&gt;.
 */
public interface PathCache {
	/**
	 * Occasional false positive matches should be expected. These will result
	 * in scanning a few extra paths that do not contain signatures, but this is
	 * much better than the alternative of neglecting to scan a path that
	 * contains a signature.
	 */
	public boolean contains(String path);

	public void add(String path);

	public void clear();

	/**
	 * True if the cache holds a directory above path, so a signature there also covers path.
	 */
	public boolean containsAncestor(String path);
}
