package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import java.util.List;

public class ApkAwareScanQueue extends FileEnumerator {
  
  public ApkAwareScanQueue(Context environment, String config) {
    super(environment, config);
  }
  
  public ApkAwareScanQueue(Context environment, List<String> config) {
    super(environment, config);
  }

  @Override
  public ScanObject next() {
    ScanObject selected = super.next();
    
    if (selected != null) {
      String uri = selected.getIdentifier();
      if (uri.endsWith(".apk")) {
        selected = new AppUriContent(uri);
      }
    }
    
    return selected;
  }
  
}
