package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.ScanStrategy;
import com.intel.security.vsm.content.ScanApplication;
import com.intel.security.vsm.content.ScanMessageBase;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;

public class DefaultTechnologyStrategy implements ScanStrategy {

  @Override
  public int getTechnology(ScanSource source) {
    if (source == null) {
      return 0;
    } else if (source instanceof ScanPath) {
      return 1;
    } else if (source instanceof ScanApplication) {
      return -1;
    } else if (source instanceof ScanMessageBase) {
      return 1;
    }

    return 0;
  }

}
