/*
 * Reads string and int values by key with a caller's default and tests for a key; its Editor's put
 * methods return the Editor so calls chain, ending in commit, which reports a boolean.
 */
package com.intel.security.vsm.sdk.internal;

public interface Settings extends StorageHandle {

	String getString(String key, String defValue);

	int getInt(String key, int defValue);

	boolean contains(String key);

	interface Editor {

		Editor putString(String key, String value);

		Editor putInt(String key, int value);

		Editor putLong(String key, long value);

		Editor putBoolean(String key, boolean value);

		boolean commit();
	}

	interface ChangeListener {

		void onChanged(Settings settings, String key);
	}

}
