/*
 * Property store for the scan SDK that combines a persistent PreferenceSettings with an in-memory
 * override map. The constructor seeds both stores. Every read checks that the key exists in one of
 * them. Typed boolean, int and long reads and writes go only to the persistent store, while string
 * reads and writes go to the overrides first when they hold the key. Override values live only as
 * long as this instance.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import com.intel.security.Properties;
import com.intel.security.vsm.ScanStrategy;

import java.util.HashMap;

public class ConfigProperties implements Properties {
	
	private PreferenceSettings delegate;
  /**
   * Keys here are never persisted; each new instance starts again from registerDefaults.
   */
  private HashMap<String, String> overrides = new HashMap<String, String>();
  
  public ConfigProperties(Context context, String name) {
		delegate = new PreferenceSettings(context, name);
    registerDefaults();
	}
  
  /**
   * A key counts as existing if either store has it, so getBoolean on an override-only key passes
   * this check but then reads false from the preferences.
   */
  private void checkExists(String key) throws IllegalArgumentException {
    if (!delegate.contains(key) && !overrides.containsKey(key)) {
      throw new IllegalArgumentException(String.format("the given property %s doesn't exist", key));
    }
  }
  
  /**
   * Boolean and int keys are written back with their current value, so stored settings survive.
   * For example, a connect timeout already stored as 5000 stays 5000, and an absent one becomes
   * 10000. String keys, by contrast, are overwritten on every construction. Each entry is
   * committed with its own edit.
   */
  private void registerDefaults() {
    delegate.edit().putBoolean("com.intel.security.real.time.scan.app", delegate.getBoolean("com.intel.security.real.time.scan.app", false)).commit();
    delegate.edit().putBoolean("com.intel.security.real.time.scan.message", delegate.getBoolean("com.intel.security.real.time.scan.message", false)).commit();
    delegate.edit().putBoolean("com.intel.security.real.time.scan.file", delegate.getBoolean("com.intel.security.real.time.scan.file", false)).commit();
    delegate.edit().putString("com.intel.security.vsm.mcs_version", "").commit();
    delegate.edit().putString("com.intel.security.vsm.dat_version", "").commit();
    delegate.edit().putInt("com.intel.security.vsm.cloud.connect.timeout", delegate.getInt("com.intel.security.vsm.cloud.connect.timeout", 10000)).commit();
    delegate.edit().putInt("com.intel.security.vsm.cloud.read.timeout", delegate.getInt("com.intel.security.vsm.cloud.read.timeout", 20000)).commit();
    delegate.edit().putString("com.intel.security.vsm.maker", "").commit();
    delegate.edit().putString("com.intel.security.vsm.model", "").commit();
    delegate.edit().putString("com.intel.security.vsm.trace.report.per.region", "").commit();
    delegate.edit().putInt("com.intel.security.real.time.scan.app.strategy", delegate.getInt("com.intel.security.real.time.scan.app.strategy", ScanStrategy.TECHNOLOGY_ALL)).commit();
    delegate.edit().putInt("com.intel.security.real.time.scan.message.strategy", delegate.getInt("com.intel.security.real.time.scan.message.strategy", ScanStrategy.TECHNOLOGY_SIGNATURES)).commit();
    delegate.edit().putInt("com.intel.security.real.time.scan.file.strategy", delegate.getInt("com.intel.security.real.time.scan.file.strategy", ScanStrategy.TECHNOLOGY_SIGNATURES)).commit();
    
    //The preset Affiliation ID
    String AFFID = "0";
    // The override map is filled after the preference writes. Every key put here makes getString
    // and setString bypass the persistent store for that key.
    overrides.put("com.intel.security.vsm.aa", AFFID);
    
    overrides.put("com.intel.security.vsm.mc.ur", "");
    overrides.put("com.intel.security.vsm.sd.ur", "");
    overrides.put("com.intel.security.vsm.cc.ss.ur", "");
    overrides.put("com.intel.security.vsm.cc.ss.kk", "");
    overrides.put("com.intel.security.vsm.cc.ss.ak", "");
    overrides.put("com.intel.security.vsm.cc.ss.aa.vv", "");
    overrides.put("com.intel.security.vsm.cc.ss.aa.vv.vv", "");
    overrides.put("com.intel.security.vsm.cc.ss.aa.nn", "");
    overrides.put("com.intel.security.vsm.cc.ss.aa.nn.vv", "");
  }
  
	@Override
	public boolean getBoolean(String key) throws IllegalArgumentException {
    checkExists(key);
    // The false default is only reached for override-only keys, because checkExists has already
    // passed.
    return delegate.getBoolean(key, false);
	}

	@Override
	public int getInt(String key) throws IllegalArgumentException {
    checkExists(key);
    return delegate.getInt(key, 0);
	}

	@Override
	public long getLong(String key) throws IllegalArgumentException {
    checkExists(key);
    return delegate.getLong(key, 0L);
	}

  public String getPropertyValue(String key) throws IllegalArgumentException {
    checkExists(key);
    
    // Overrides win over preferences for the same key.
    if (overrides.containsKey(key)) {
      return overrides.get(key);
    } else {
      return delegate.getString(key, null);
    }
  }
	
	@Override
	public String getString(String key) throws IllegalArgumentException {
    return getPropertyValue(key);
	}
  
  private void checkWritable(String key) throws IllegalArgumentException {
  }

	@Override
	public void setBoolean(String key, boolean value)
			throws IllegalArgumentException {
    checkExists(key);
    checkWritable(key);
		// Committed synchronously, so a following get on any instance sees the new value.
		delegate.edit().putBoolean(key, value).commit();
	}

	@Override
	public void setInt(String key, int value) throws IllegalArgumentException {
    // Unlike setBoolean, no existence check runs here, so a new int key can be created and becomes
    // readable afterwards.
    checkWritable(key);
		delegate.edit().putInt(key, value).commit();
	}

	@Override
	public void setLong(String key, long value) throws IllegalArgumentException {
    checkWritable(key);
		delegate.edit().putLong(key, value).commit();
	}

	@Override
	public void setString(String key, String value)
			throws IllegalArgumentException {
    checkWritable(key);
    
    // Writes to an override key change only this instance's map and are not persisted.
    if (overrides.containsKey(key)) {
      overrides.put(key, value);
    } else {
      delegate.edit().putString(key, value).commit();
    }
  }
  
}
