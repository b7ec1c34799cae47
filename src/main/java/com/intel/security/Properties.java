/*
 * Typed key-value access to SDK settings: four getters and four setters, one per value type
 * (boolean, int, long, String), each taking a string key and declaring IllegalArgumentException.
 */
package com.intel.security;

public interface Properties {
    /**
     * Versions of MCS and DAT
     */
    public static final String KEY_MCS_VERSION = "com.intel.security.vsm.mcs_version";
    public static final String KEY_DAT_VERSION = "com.intel.security.vsm.dat_version";

    /**
     * Cloud scan timeouts
     */
    public static final String KEY_CLOUD_SCAN_CONNECT_TIMEOUT = "com.intel.security.vsm.cloud.connect.timeout";
    public static final String KEY_CLOUD_SCAN_READ_TIMEOUT = "com.intel.security.vsm.cloud.read.timeout";

    /**
     * Keys carry no type here; which typed getter or setter fits a given key is left to the caller
     * and the implementation.
     */
    public boolean getBoolean(String key) throws IllegalArgumentException;
    public int getInt(String key) throws IllegalArgumentException;
    public long getLong(String key) throws IllegalArgumentException;
    public String getString(String key) throws IllegalArgumentException;

    public void setBoolean(String key, boolean value) throws IllegalArgumentException;
    public void setInt(String key, int value) throws IllegalArgumentException;
    public void setLong(String key, long value) throws IllegalArgumentException;
    public void setString(String key, String value) throws IllegalArgumentException;
}
