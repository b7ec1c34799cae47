/*
 * Bridges DeviceScanner events to a public ScanObserver and merges the results that several
 * scanners give for one object into one report. Threat and clean events go to a ScanResultCache,
 * keyed by the object's identifier, together with the number of scanners expected to handle that
 * object after policy exclusions. The cache holds an entry until that many results have arrived.
 * It reports early only a successful result whose risk level reaches the highest cost among the
 * scanners for that type. onFinished flushes unreported entries and then sends the completion
 * code.
 */
package com.intel.security.vsm.sdk.internal;

import android.text.TextUtils;
import android.util.Log;

import com.intel.security.vsm.ScanObserver;
import com.intel.security.vsm.ScanResult;
import com.intel.security.vsm.ScanStrategy;
import com.intel.security.vsm.content.ScanSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Virus Scan Observer.
 */
public class VirusScanObserver implements DeviceScanner.ScanListener {
    /**
     * The observer.
     */
    private ScanObserver observer;

    private List<Scanner> scanners;

    private ScanStrategy strategy;

    private ScanResultCache cache;

    public VirusScanObserver(List<Scanner> scanners,
            final ScanObserver observer,
            ScanStrategy strategy) {
        this.observer = observer;
        this.scanners = scanners;
        this.strategy = strategy;
        // The cache reports to the same observer, so all per-object reports and the completion go
        // to one place.
        cache = new ScanResultCache(this.observer);
    }

    @Override
    public void onStarted() {
        Logger2.debug("VirusScanObserver", "scan started");
        if (observer != null) {
            observer.onStarted();
        }
    }

    @Override
    public void onThreat(Detection detection) {
        Logger2.debug("VirusScanObserver", "scan detected");
        // With no observer, nothing is cached. A detection is passed with its count as the risk
        // level.
        if (scanners != null && observer != null && detection != null) {
            int scannerCount = countScanners(detection.getItem());
            cache.cacheAndReport(detection, detection.getCount(), scannerCount);
            if (Logger2.isLoggable("VirusScanObserver", Log.DEBUG)
                    && (detection.getThreats() != null) && (detection.getThreats().length > 0)) {
                Logger2.debug("VirusScanObserver",
                        detection.getThreats()[0].toString());
            }
        }
    }

    @Override
    public void onScanned(Scanner scanner, ScanObject object) {

    }

    @Override
    public void onClean(ScanObject object, int cost) {
        Logger2.debug("VirusScanObserver", "scan clean");
        if (scanners != null && observer != null && object != null) {
            // A clean object is passed with its cost as the risk level. When no scanner applies,
            // the count is 0 and the cache drops it.
            int scannerCount = countScanners(object);
            cache.cacheAndReport(object, cost, scannerCount);
        }
    }

    @Override
    public void onFinished(DeviceScanner.ScanOutcome result, List<Detection> detections) {
        Logger2.debug("VirusScanObserver", "scan finished");
        // The flush runs before onCompleted, so every pending object is reported ahead of the
        // completion, and it runs even when no observer is set.
        cache.flush();
        if (scanners != null && observer != null) {
            int eventId = ScanObserver.RESULT_SUCCEEDED;
            // FINISHED maps to succeeded, ABORTED to canceled, and UNDONE or TIMEDOUT to failed.
            // Any other outcome keeps the succeeded default.
            switch (result) {
                case FINISHED:
                    eventId = ScanObserver.RESULT_SUCCEEDED;
                    break;
                case ABORTED:
                    eventId = ScanObserver.RESULT_CANCELED;
                    break;
                case UNDONE:
                case TIMEDOUT:
                    eventId = ScanObserver.RESULT_FAILED;
                    break;
                default:
                    break;
            }
            observer.onCompleted(eventId);
        }
    }

    /**
     * Counts the scanners whose types include the object's scan type and which the strategy does
     * not exclude. For example, with three scanners, two of which handle the type and one of those
     * excluded, the count is 1.
     */
    private int countScanners(ScanObject object) {
        int count = 0;
        for (Scanner scanner : scanners) {
            if (scanner.getTypes().contains(object.getScanType())) {
                if (ScanPolicyFilter.isExcluded(scanner, strategy, object)) {
                    continue;
                }
                count += 1;
            }
        }
        return count;
    }

    /**
     * Takes the highest cost among the scanners handling the type, ignoring policy exclusions, and
     * returns 0 when none handle it.
     */
    private int maxRiskLevel(ScanObject object) {
        int riskLevel = 0;
        for (Scanner scanner : scanners) {
            if (scanner.getTypes().contains(object.getScanType())) {
                if (riskLevel < scanner.getCost()) {
                    riskLevel = scanner.getCost();
                }
            }
        }
        return riskLevel;
    }

    /**
     * Scan Result Cache Class.
     */
    class ScanResultCache {

        /**
         * riskLevel and result describe the best result kept so far. count is the number of
         * results expected, seen is the number that arrived after the first, and reported records
         * whether it has been sent.
         */
        class CacheEntry {
            CacheEntry(int riskLevel, int count, int seen, boolean reported, Object result) {
                this.riskLevel = riskLevel;
                this.count = count;
                this.seen = seen;
                this.reported = reported;
                this.result = result;
            }

            int riskLevel;

            int count;

            int seen;

            boolean reported;

            Object result;
        }

        private Object lock = new Object();

        private HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

        private ScanObserver observer = null;

        public ScanResultCache(ScanObserver observer) {
            this.observer = observer;
        }

        /**
         * Does the risk level satisfy scan policy threshold level..
         *
         * @param riskLevel risk level.
         * @return result
         */
        private boolean meetsRiskThreshold(int riskLevel, ScanObject object) {
            return riskLevel >= maxRiskLevel(object);
        }

        /**
         * Caches and reports threat objects.
         *
         * @param object Object detection.
         * @param riskLevel Allocated scanner's risk level
         * @param count Expected count of refreshes.
         */
        public void cacheAndReport(Object object, int riskLevel, int count) {
            // A count of 0 means no scanner will handle the object, so nothing is cached and
            // nothing is reported.
            if (object == null
                    || count == 0) {
                return;
            }

            String identifier = null;
            ScanObject scanObject = null;
            if (object instanceof Detection) {
                identifier = ((Detection) object).getItem().getIdentifier();
                scanObject = ((Detection) object).getItem();
            } else if (object instanceof ScanObject) {
                identifier = ((ScanObject) object).getIdentifier();
                scanObject = (ScanObject) object;
            }
            if (TextUtils.isEmpty(identifier)) {
                return;
            }

            CacheEntry cachedEntry = null;

            synchronized (lock) {
                // Find the object
                cachedEntry = entries.remove(identifier);

                boolean isSuccessful = ScanSourceFactory.isSuccessful(object);

                // Not in cache, so cache and complete it.
                if (null == cachedEntry) {
                    // The first result for an identifier starts with seen at 0.
                    cachedEntry = new CacheEntry(riskLevel, count, 0, false, object);
                } else {
                    // Check to see if we should replace the cached object.
                    if (isSuccessful) {
                        // A successful result replaces the cached one when the cached one was not
                        // successful or had a lower risk level. An unsuccessful result never
                        // replaces it.
                        if (!ScanSourceFactory.isSuccessful(cachedEntry.result)
                                || cachedEntry.riskLevel < riskLevel) {
                            //replace the existing cached item
                            cachedEntry.result = object;
                            cachedEntry.riskLevel = riskLevel;
                        }
                    }

                    // Somebody already seen, so automatically increment seen.
                    cachedEntry.seen += 1;
                }

                // Add to cache for update unless it is always expected to be the last result.
                if (cachedEntry.seen < cachedEntry.count - 1) {
                    entries.put(identifier, cachedEntry);

                    // Only report if it's successful and has a risk level that was requested.
                    if (cachedEntry.reported || !shouldReport(riskLevel, scanObject, isSuccessful)) {
                        // Set this entry to null so that nothing is reported at this point.
                        cachedEntry = null;
                    } else {
                        // It met the reporting criteria, so deactivate it and mark as reported.
                        if (scanObject != null) {
                            scanObject.deactivate();
                            cachedEntry.reported = true;
                        }
                    }
                } else if (cachedEntry.reported) {
                    cachedEntry = null;
                }
            }

            // if we decided to report the object do it here.
            if (null != cachedEntry) {
                // Reporting happens outside the lock, so observer callbacks do not block other
                // events for the cache.
                reportEntry(cachedEntry);
            }
        }

        private boolean shouldReport(int riskLevel, ScanObject scanObject, boolean isSuccessful) {
            return isSuccessful && meetsRiskThreshold(riskLevel, scanObject);
        }

        /**
         * Flushes the cached objects.
         */
        public void flush() {
            // Report all objects that have not been reported yet.
            synchronized (lock) {
                // Unlike cacheAndReport, flush calls reportEntry while it holds the lock.
                Iterator it = entries.entrySet().iterator();
                while (it.hasNext()) {
                    Logger2.debug("VirusScanObserver", "Clear all cached items!");
                    Map.Entry entry = (Map.Entry) it.next();
                    if (!((CacheEntry) entry.getValue()).reported) {
                        reportEntry((CacheEntry) entry.getValue());
                    }
                    it.remove();
                }
                entries.clear();
            }
        }

        private void reportEntry(CacheEntry entry) {
            if (null != entry) {
                // The class of the kept result decides the callback: a Detection gives threat
                // reports and a ScanObject gives a clean or unknown report.
                if (entry.result instanceof Detection) {
                    reportDetection((Detection) entry.result);
                } else if (entry.result instanceof ScanObject) {
                    reportClean((ScanObject) entry.result);
                }
            }
        }

        private void reportDetection(Detection detection) {
            ScanSource source = ScanSourceFactory.createScanSource(detection.getItem());
            if (observer != null) {
                // One onScanned call is made for each threat in the detection, all with the same
                // source and each with its own ThreatImpl.
                for (ThreatInfo threatInfo : detection.getThreats()) {
                    ThreatScanResult threatScanResult = new ThreatScanResult(
                            new ThreatImpl(threatInfo));
                    Integer scanErr = ((Integer) (detection.getItem()
                            .getAttribute(" CloudAppScanner.Error")));
                    if (scanErr != null) {
                        threatScanResult.putMeta(ScanResult.CLOUD_SCAN_ERROR,
                                scanErr);
                        if (Logger2.isLoggable("VirusScanObserver", Log.DEBUG)) {
                            Logger2.debug("VirusScanObserver",
                                    "cloud scan error code is " + scanErr.intValue());
                        }
                    }
                    observer.onScanned(source, threatScanResult);
                }
            }
        }

        private void reportClean(ScanObject scanObject) {
            ScanSource source = ScanSourceFactory.createScanSource(scanObject);

            Boolean isUnknown = ((Boolean) (scanObject.getAttribute(
                            "CloudAppScanner.Unknown")));
            Integer scanErr = ((Integer) (scanObject.getAttribute(
                    " CloudAppScanner.Error")));

            if (observer != null) {
                if (scanErr != null) {
                    if (Logger2.isLoggable("VirusScanObserver", Log.DEBUG)) {
                        Logger2.debug("VirusScanObserver",
                                "cloud scan error code is " + scanErr.intValue());
                    }
                }
                // An object with the unknown attribute set to true is reported as OtherScanResult,
                // and any other object as CleanScanResult. The error code is attached to either
                // one when present.
                if (isUnknown != null && isUnknown) {
                    OtherScanResult other = new OtherScanResult();
                    if (scanErr != null) {
                        other.putMeta(ScanResult.CLOUD_SCAN_ERROR, scanErr);
                        if (Logger2.isLoggable("VirusScanObserver", Log.DEBUG)) {
                            Logger2.debug("VirusScanObserver",
                                    "cloud scan error code is " + scanErr.intValue());
                        }
                    }
                    observer.onScanned(source, other);
                } else {
                    CleanScanResult result = new CleanScanResult();
                    if (scanErr != null) {
                        result.putMeta(ScanResult.CLOUD_SCAN_ERROR, scanErr);
                        if (Logger2.isLoggable("VirusScanObserver", Log.DEBUG)) {
                            Logger2.debug("VirusScanObserver",
                                    "cloud scan error code is " + scanErr.intValue());
                        }
                    }
                    observer.onScanned(source, result);
                }
            }
        }
    }
}
