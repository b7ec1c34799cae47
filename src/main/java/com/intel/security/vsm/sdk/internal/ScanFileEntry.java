/*
 * An entry inside a container, such as a file in an archive, described by the owning scan source
 * and the entry's path within it.
 */
package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.content.ArchivedFile;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;

public class ScanFileEntry implements ArchivedFile {
  
  private final ScanSource owner;
  private final String path;
  
  /**
   * The container path is wrapped as a file path source. For an owner of another kind, use the
   * other constructor.
   */
  public ScanFileEntry(String containerPath, String entryPath) {
    owner = new ScanPath(containerPath);
    path = entryPath;
  }
  
  public ScanFileEntry(ScanSource container, String entryPath) {
    owner = container;
    path = entryPath;
  }
  
  @Override
  public ScanSource getOwner() {
    return owner;
  }

  @Override
  public String getPath() {
    return path;
  }

}
