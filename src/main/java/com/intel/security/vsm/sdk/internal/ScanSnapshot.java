package com.intel.security.vsm.sdk.internal;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A point-in-time copy of a DeviceScanner's statistics, as ScanStateTracker reports them.
 */
public class ScanSnapshot {
    public final String scanType;
    public final String itemPath;
    public final String entryPath;
    public final String packageName;
    public final float progress;
    public final long elapsedTime;
    public final long itemsScanned;
    public final long subItemsScanned;

    /**
     * Items scanned are the finished objects; sub-items are the progress units the engine reported
     * for them. The remaining figures are taken as DeviceScanner hands them and not kept.
     */
    public ScanSnapshot(String scanType, String itemPath, String entryPath, String packageName,
            float progress, long elapsedTime, boolean idle, long cleanCount, long detectionCount,
            long errorCount, long finishedCount, long subItemCount, long pendingTotal,
            long pendingThreats, Map<String, AtomicLong> finishedByType,
            Map<String, AtomicLong> subItemsByType, Map<String, AtomicLong> pendingByType,
            Map<String, AtomicLong> pendingThreatsByType) {
        this.scanType = scanType;
        this.itemPath = itemPath;
        this.entryPath = entryPath;
        this.packageName = packageName;
        this.progress = progress;
        this.elapsedTime = elapsedTime;
        this.itemsScanned = finishedCount;
        this.subItemsScanned = subItemCount;
    }
}
