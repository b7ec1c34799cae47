/*
 * Contract for one scanning engine inside a device scan. The coordinator selects scanners by
 * getTypes, orders them by getOrder, and splits them by isReference and isTracked.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.List;

public interface Scanner {
    public interface ScanCallback {
        public void onScanStart(Scanner scanner, ScanObject object);

        public void onScanError(Scanner scanner, ScanObject object, String error);

        public void onScanDone(Scanner scanner, ScanObject object, String entry, long subItems);

        /**
         * Every call adjusts the pending counters; only a call with finalResult true updates the
         * object's stored detection.
         */
        public void onScanResult(Scanner scanner, ScanObject object, Detection threat, boolean finalResult);
    }

    public void prepare();

    public void finish();

    public int getCost();

    public int getOrder();

    public List<String> getTypes();

    public void scan(ScanObject object);

    public void flush();

    public void cancel();

    public boolean isReference();

    public boolean isTracked();

    public int getSeconds();

    public String getName();

    public void setCallback(ScanCallback callback);
}
