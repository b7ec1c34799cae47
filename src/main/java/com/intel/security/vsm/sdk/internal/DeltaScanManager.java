/*
 * Keeps one shared queue of app scan records and writes them into the scanned-app cache one at a
 * time, while isScanned asks that cache whether a matching record already exists. The delta-scan
 * flag is read once when the instance is built and defaults to true. When the flag is off, enqueue
 * drops records and isScanned always returns false. Callers drain the queue by calling processNext
 * until isQueueEmpty is true.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DeltaScanManager {

    private static DeltaScanManager instance = null;

    private final ConcurrentLinkedQueue<AppScanRecord> 
                         pendingQueue = new ConcurrentLinkedQueue<AppScanRecord>(); 
    private final Context appContext;
    private final ScannedAppCache scannedAppCache;
    private final boolean deltaScanEnabled;

    private DeltaScanManager(Context context) {
        appContext = context.getApplicationContext();
        scannedAppCache = ScannedAppCache.getInstance(appContext);
        AttributesManagerDelegate attrMgr =
                           new AttributesManagerDelegate(appContext);
        deltaScanEnabled = attrMgr.lookup("com.zenrivio.vsm").getBoolean("enable_deltascan",
                           true);
    }

    /**
     * Creates new DeltaScanManager or gets the already created instance.
     * @param context Application context
     */
    public static synchronized DeltaScanManager getInstance(Context context) {
        // A first call with a null context leaves the instance null and returns null.
        if (instance == null && context != null) {
            instance = new DeltaScanManager(context);
        }
        return instance;
    }

    public void enqueue(AppScanRecord record) {
        if (deltaScanEnabled && record != null) {
            pendingQueue.add(record);
        }
    }

    public boolean isScanned(AppScanRecord record) {
        return deltaScanEnabled ? scannedAppCache.findScannedInfo(record) : false;
    }

    public boolean isQueueEmpty() {
        return pendingQueue.isEmpty();
    }

    public void processNext() {
        // On an empty queue, poll yields null, which insert skips.
        scannedAppCache.insert(pendingQueue.poll());
    }

    public void clearQueue() {
        pendingQueue.clear();
        scannedAppCache.clearRecords();
    }
}
