/*
 * Wraps the file enumeration so that any enumerated item whose identifier ends in ".apk" comes out
 * as app content instead of a plain file, which the scan policy then handles as an application
 * package.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import java.util.List;

public class ApkAwareScanQueue extends FileEnumerator {
  
  public ApkAwareScanQueue(Context context, String path) {
    super(context, path);
  }
  
  public ApkAwareScanQueue(Context context, List<String> roots) {
    super(context, roots);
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
