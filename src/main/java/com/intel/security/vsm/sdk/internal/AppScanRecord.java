package com.intel.security.vsm.sdk.internal;

import com.zenrivio.engine.Infection;

/**
 * What the delta scan keeps of one app's full scan: the APK's size and time and the engine version
 * it was scanned with, which must all match for a stored result to be reused.
 */
public class AppScanRecord {
    public String packageName;
    public long fileSize;
    public long lastModified;
    public String engineVersion;
    public Infection[] infections;
    public long subItems;

    public AppScanRecord(String packageName, long fileSize, long lastModified, String engineVersion) {
        this.packageName = packageName;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
        this.engineVersion = engineVersion;
    }
}
