/*
 * Immutable record pairing a scanned object with the threat array and count found for it. The
 * object's scan type doubles as the detection's source type.
 */
package com.intel.security.vsm.sdk.internal;

public final class Detection {
    private final ScanObject item;
    private final ThreatInfo[] threats;
    private final int count;

    private Detection(ScanObject item, ThreatInfo[] result, int count) {
        this.item = item;
        this.threats = result;
        this.count = count;
    }

    public ScanObject getItem() {
        return item;
    }

    public ThreatInfo[] getThreats() {
        // Returns the stored array itself, so callers share it with this object.
        return threats;
    }

    public int getCount() {
        return count;
    }

    public String getSourceType() {
        return item.getScanType();
    }

    public static Detection create(ScanObject item, ThreatInfo[] result, int count) {
        return new Detection(item, result, count);
    }
}
