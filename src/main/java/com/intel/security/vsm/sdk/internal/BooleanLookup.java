/*
 * Reads a boolean setting by key, with a default the caller supplies.
 */
package com.intel.security.vsm.sdk.internal;

public interface BooleanLookup {

	boolean getBoolean(String key, boolean defaultValue);
}
