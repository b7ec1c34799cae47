/*
 * Pairs a ScanSource with an integer priority; file scans here use 300, package scans 200 and
 * message scans 100.
 */
package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.content.ScanSource;

public class PrioritizedScanSource implements ScanSource {

    public ScanSource source;
    public int priority =0;
    public  PrioritizedScanSource(int priority, ScanSource source) {
        this.priority = priority;
        this.source = source;
    }
}
