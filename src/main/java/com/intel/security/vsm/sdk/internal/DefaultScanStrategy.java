/*
 * Default scan policy: runs every scanner on an object while counting tracked against untracked
 * ones, and merges two detections.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.List;

public class DefaultScanStrategy implements ScanPolicy {

    @Override
    public ScanCounts evaluate(List<Scanner> scanners, ScanObject scanObject) {
        ScanCounts counts = new ScanCounts();
        if (null != scanners && null != scanObject) {
            for (Scanner scanner : scanners) {
                // A scanner is counted but still scans, whether it is tracked or not.
                if (scanner.isTracked()) counts.found ++;
                else counts.skipped++;
                scanner.scan(scanObject);
            }
        }
        return counts;
    }

    @Override
    public Detection merge(Detection detection1, Detection detection2) {
        if (detection1 != null && detection2 == null) {
            return (detection1.getCount() > detection1.getItem().getScore()) ? detection1 : null;
        } else if (detection1 == null && detection2 != null) {
            return (detection2.getCount() > detection2.getItem().getScore()) ? detection2 : null;
        } else if (detection1 == null && detection2 == null) {
            return null;
        } else {// (detection1 != null && detection2 != null)
            if (detection1.getItem() != detection2.getItem())
                return null;
            return detection2.getCount() > detection1.getCount() ? detection2 : detection1;
        }
    }
}
