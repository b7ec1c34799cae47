/*
 * Default scan strategy: it picks the scanning technology from the kind of content. File paths and
 * messages get signatures only, applications get every technology, and null or other sources get
 * none.
 */
package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.ScanStrategy;
import com.intel.security.vsm.content.ScanApplication;
import com.intel.security.vsm.content.ScanMessageBase;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;

public class DefaultTechnologyStrategy implements ScanStrategy {

  @Override
  public int getTechnology(ScanSource source) {
    // A null source is what ScanPolicyFilter.isExcluded passes for unmapped scan types, so those
    // objects end up excluded by every provider.
    if (source == null) {
      return TECHNOLOGY_NONE;
    } else if (source instanceof ScanPath) {
      return TECHNOLOGY_SIGNATURES;
    } else if (source instanceof ScanApplication) {
      return TECHNOLOGY_ALL;
    } else if (source instanceof ScanMessageBase) {
      return TECHNOLOGY_SIGNATURES;
    }

    return TECHNOLOGY_NONE;
  }

}
