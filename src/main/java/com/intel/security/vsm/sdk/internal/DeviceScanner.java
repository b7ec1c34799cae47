/*
 * Runs one device scan at a time on a background ScanThread: each selected ContentEnumerator
 * yields ScanObjects, which go with the matching scanners to a ScanPolicy's evaluate, and scanners
 * answer asynchronously through one shared ManagerCallback. Configuration is accepted only while
 * STOPPED; startScan resets state and starts the thread, which walks the enumerators, parks until
 * tracked scans drain, then waits a bounded time for untracked ones before onFinished. Three
 * atomic counters link producer and callbacks, raised as scans are queued and lowered as results
 * arrive; pendingScans also throttles the producer between two watermarks. Objects are stamped
 * with the scan's sequence number so results for other scans' objects are dropped.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceScanner {
    /**
     * Life cycle of one scan. STOPPED is the only phase in which scanners, enumerators and the
     * default policy can change. PARKING means enumeration is over and ScanThread waits for
     * in-flight scans. ABORTING is set by abortScan and checked by the producer loops and waits.
     */
    enum ScanPhase {
        STOPPED,
        SCANNING,
        PAUSED,
        PARKING,
        ABORTING
    }

    /**
     * Outcome passed to onFinished. It is reset to UNDONE per scan, set to ABORTED when parking
     * begins, and raised to FINISHED only if every tracked scan drains while parking.
     */
    public enum ScanOutcome {
        UNDONE, FINISHED, TIMEDOUT, ABORTED
    }

    /**
     * Static, so every scan started on any DeviceScanner gets a distinct number to stamp on its
     * objects.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);

    private final Context context;
    /**
     * Registered enumerators; the ScanThread constructor selects those whose name matches an
     * included type.
     */
    private final List<ContentEnumerator> enumerators;

    /**
     * Kept in registration order; scanEnumerator sorts and splits copies from scannersFor, so this
     * list is never reordered.
     */
    private final List<Scanner> scanners;
    private final Map<String, ScanPolicy> policies; // Policies of Source Type

    private ScanPolicy defaultPolicy;

    /**
     * Each notify method iterates getAll() on the calling thread: ScanThread for onStarted and
     * onFinished, the scanner's calling thread for the callbacks.
     */
    private final Registry<ScanListener> listeners;

    private ScanPhase state;
    private ScanOutcome result;
    /**
     * One instance is installed on every added scanner, so results from all scanners meet in its
     * synchronized onScanResult.
     */
    private final Scanner.ScanCallback scanCallback;
    /**
     * Tracked reference scans still owed a result; raised in the reference pass of scanEnumerator,
     * lowered in onScanResult.
     */
    private final AtomicInteger pendingCount;

    /**
     * Tracked non-reference scans in flight; its monitor is also where the producer waits when
     * this runs above highWatermark.
     */
    private final AtomicInteger pendingScans;
    /**
     * Untracked scans (the policy's skipped counts) still outstanding; waitForReferenceScans waits
     * for it to reach zero, bounded by maxReferenceSeconds.
     */
    private final AtomicInteger pendingReferences;

    /**
     * The producer is woken only when a result takes pendingScans below this value. With 20 and 64
     * it blocks at 65 and resumes at 19.
     */
    private int lowWatermark;   // Number to resume pending scans

    private int highWatermark;  // Number to pend scans
    /**
     * Largest getSeconds() among untracked scanners across all enumerators of this scan. It bounds
     * the final wait for untracked results, and abortScan zeroes it to skip that wait.
     */
    private int maxReferenceSeconds;

    // Detections are maintained per detected object against objects that are scanned in current
    // device scan. However, some scan policies may merge detections from multiple
    // scanners against single object
    private final Map<ScanObject, Detection> pendingDetections;

    /**
     * This scan's number from sequence; callbacks compare it with an object's DeviceScan.SeqNum
     * attribute to drop results for objects they do not own.
     */
    private Integer sequenceNumber;

    /**
     * Replaced by each ScanThread constructor; it stays null until the first scan, and
     * getStatistics then returns null.
     */
    private Statistics statistics;

    /**
     * Monitor for phase changes. startScan and abortScan switch state under it, isAborted waits on
     * it while PAUSED, and waitForParking waits on it while onScanResult and abortScan notify.
     */
    private final Object lock;

    /**
     * Total milliseconds spent inside listener onClean calls during this scan, logged when the
     * scan ends.
     */
    private long cleanNotifyMillis;

    /**
     * Total milliseconds spent inside listener onThreat calls during this scan, logged when the
     * scan ends.
     */
    private long threatNotifyMillis;

    private ManagedWakeLock wakeLock = null;

    /**
     * Receives scan events. onClean gets the reporting scanner's cost, and onFinished gets a
     * copied list of the detections the policy kept.
     */
    public interface ScanListener {
        public void onStarted();

        public void onThreat(Detection detection);

        public void onScanned(Scanner scanner, ScanObject object);

        public void onClean(ScanObject object, int cost);

        public void onFinished(ScanOutcome status, List<Detection> threats);

    }

    /**
     * Keeps the application context, which the wake lock is later built from. It starts with
     * watermarks of 20 and 64 and a DefaultScanStrategy as the fallback policy.
     */
    public DeviceScanner(android.content.Context context) {
        this.enumerators = new LinkedList<ContentEnumerator>();
        this.scanners = new LinkedList<Scanner>();
        this.policies = new HashMap<String, ScanPolicy>();
        this.defaultPolicy = new DefaultScanStrategy();
        this.listeners = new SortedList<ScanListener>();
        this.state = ScanPhase.STOPPED;
        this.result = ScanOutcome.UNDONE;
        this.scanCallback = new ManagerCallback();
        this.pendingCount = new AtomicInteger(0);
        this.pendingScans = new AtomicInteger(0);
        this.pendingReferences = new AtomicInteger(0);
        this.lowWatermark = 20;
        this.highWatermark = 64;
        this.maxReferenceSeconds = 0;
        this.pendingDetections = new HashMap<ScanObject, Detection>();
        this.sequenceNumber = Integer.valueOf(0);
        this.statistics = null;
        this.lock = new Object();
        this.cleanNotifyMillis = 0L;
        this.threatNotifyMillis = 0L;
        this.context = context.getApplicationContext();
    }

    /**
     * A null enumerator is ignored. Outside STOPPED the call is only logged, since ScanThread
     * reads this list during a scan.
     */
    public synchronized void addEnumerator(ContentEnumerator enumerator) {
        if (null == enumerator) return;
        if (this.state != ScanPhase.STOPPED) {
            Logger2.info("DeviceScan", "Cannot add content enumerator while scanning");
            return;
        }
        this.enumerators.add(enumerator);
    }

    /**
     * Also installs the shared callback so this scanner's results reach the coordinator; same
     * STOPPED rule as addEnumerator.
     */
    public synchronized void addScanner(Scanner scanner) {
        if (null == scanner) return;
        if (this.state != ScanPhase.STOPPED) {
            Logger2.info("DeviceScan", "Cannot add scanner while scanning");
            return;
        }
        this.scanners.add(scanner);
        scanner.setCallback(this.scanCallback);
    }

    /**
     * Replaces the fallback policyFor uses for source types without an entry in policies.
     */
    public synchronized void setScanPolicy(ScanPolicy policy) {
        if (null == policy) return;
        if (this.state != ScanPhase.STOPPED) {
            Logger2.info("DeviceScan", "Cannot set default scan policy while scanning");
            return;
        }
        this.defaultPolicy = policy;
    }

    /**
     * Unlike the configuration calls, this is allowed in any phase.
     */
    public void addListener(ScanListener listener) {
        this.listeners.add(listener);
    }

    private void notifyStarted() {
        for (ScanListener listener : this.listeners.getAll()) {
            listener.onStarted();
        }
    }

    /**
     * The time the listeners take is added to threatNotifyMillis, so slow listeners show up in the
     * end-of-scan log.
     */
    private void notifyThreat(Detection threat) {
        long t1 = System.currentTimeMillis();
        for (ScanListener listener : this.listeners.getAll()) {
            listener.onThreat(threat);
        }
        long t2 = System.currentTimeMillis();
        this.threatNotifyMillis += t2 - t1;
    }

    private void notifyScanned(Scanner scanner, ScanObject object) {
        for (ScanListener listener : this.listeners.getAll()) {
            listener.onScanned(scanner, object);
        }
    }

    /**
     * Same timing as notifyThreat, accumulated into cleanNotifyMillis.
     */
    private void notifyClean(ScanObject object, int cost) {
        long t1 = System.currentTimeMillis();
        for (ScanListener listener : this.listeners.getAll()) {
            listener.onClean(object, cost);
        }
        long t2 = System.currentTimeMillis();
        this.cleanNotifyMillis += t2 - t1;
    }

    private void notifyFinished(ScanOutcome status, List<Detection> threats) {
        for (ScanListener listener : this.listeners.getAll()) {
            listener.onFinished(status, threats);
        }
    }

    /**
     * Returns the policy registered for sourceType, or defaultPolicy when there is none.
     */
    private ScanPolicy policyFor(String sourceType) {
        ScanPolicy strategy = this.policies.get(sourceType);
        if (null == strategy) {
            strategy = this.defaultPolicy;
        }
        return strategy;
    }

    /**
     * Builds a new list of scanners whose getTypes() contains sourceType, so callers may sort it
     * and remove from it. Scanners whose type list is null are never selected.
     */
    private List<Scanner> scannersFor(String sourceType) {
        List<Scanner> scanners = new LinkedList<Scanner>();
        for (Scanner scanner : this.scanners) {
            List<String> scannerTypes = scanner.getTypes();
            if ((null != scannerTypes) && scannerTypes.contains(sourceType)) {
                scanners.add(scanner);
            }
        }
        return scanners;
    }

    /**
     * Blocks the producer while more than highWatermark tracked scans are in flight. The outer
     * loop re-tests after every wake, since abortScan also wakes this monitor. It leaves once the
     * count falls or the phase is no longer SCANNING. Interrupts are swallowed and just re-run the
     * loop.
     */
    private void awaitPendingScans() {
        while ((this.pendingScans.get() > this.highWatermark) && (this.state == ScanPhase.SCANNING)) {
            long t1 = System.currentTimeMillis();
            synchronized (this.pendingScans) {
                try {
                    // Re-tested under the monitor, where wakeWaiters notifies, so a drop that
                    // happens before wait() is still seen.
                    if (this.pendingScans.get() > this.highWatermark) {
                        this.pendingScans.wait();
                    }
                } catch (InterruptedException e) {
                }
            }
            long t2 = System.currentTimeMillis();
            if (Logger2.isLoggable("DeviceScan", Log.DEBUG)) {
                Logger2.debug("DeviceScan", "Waited " + (t2 - t1) + " ms for pending scans");
            }
        }

    }

    /**
     * Wakes a producer blocked in awaitPendingScans; called when pendingScans falls below
     * lowWatermark and on abort.
     */
    private void wakeWaiters() {
        synchronized (this.pendingScans) {
            this.pendingScans.notifyAll();
        }
    }

    /**
     * Retrieve an instantaneous snapshot of running device scan
     * (progress, detections, etc.)
     *
     * @return Snapshot object
     */
    public ScanSnapshot getStatistics() {
        // Null before any scan has been started.
        if (null == this.statistics)
            return null;

        return this.statistics.snapshot();
    }

    /**
     * Returns false and changes nothing unless STOPPED. Otherwise it takes a new sequence number
     * and clears the previous scan's detections, counters and timings. It then builds ScanThread,
     * whose constructor replaces statistics, and starts it.
     */
    public synchronized boolean startScan(List<String> includedTypes) {
        synchronized (lock) {
            if (this.state != ScanPhase.STOPPED) {
                return false;
            }
            this.sequenceNumber = sequence.incrementAndGet();

            if (Logger2.isLoggable("DeviceScan", Log.INFO)) {
                Logger2.warn("DeviceScan", "Scanning with " + this.enumerators.size() + " enumerators, " + this.scanners.size()
                        + " scanners, " + this.policies.size() + " scan policies");
            }

            // Without this, onFinished would report the previous scan's detections again.
            this.pendingDetections.clear();
            this.pendingScans.set(0);
            this.pendingCount.set(0);
            this.pendingReferences.set(0);
            this.maxReferenceSeconds = 0;
            this.result = ScanOutcome.UNDONE;
            this.cleanNotifyMillis = 0L;
            this.threatNotifyMillis = 0L;

            Thread thread = new ScanThread(includedTypes);
            // Set before start() so the thread's first isAborted and awaitPendingScans checks
            // already see SCANNING.
            this.state = ScanPhase.SCANNING;
            thread.start();
            return true;
        }
    }

    /**
     * Acts only while a scan is live. It cancels every registered scanner and zeroes
     * maxReferenceSeconds so the untracked-scan wait is skipped. It then wakes both a producer
     * blocked on pendingScans and any thread waiting on lock.
     */
    public synchronized void abortScan() {
        synchronized (lock) {
            if ((this.state == ScanPhase.SCANNING) || (this.state == ScanPhase.PAUSED) || (this.state == ScanPhase.PARKING)) {
                Logger2.info("DeviceScan", "abort device scan");
                for (Scanner scanner : this.scanners) {
                    scanner.cancel();
                }
                this.maxReferenceSeconds = 0;

                this.state = ScanPhase.ABORTING;
                this.wakeWaiters();
                lock.notifyAll();
            }
        }
    }

    /**
     * Holds a partial wake lock named after the sequence number from scan start until after
     * onFinished. Nothing happens if a lock is already held or there is no context. Any exception
     * leaves wakeLock null, and releaseWakeLock then only logs.
     */
    private void acquireWakeLock() {
        try {
            if (context == null)
                return;
            if (wakeLock != null)
                return;

            wakeLock = new ManagedWakeLock(this.context, PowerManager.PARTIAL_WAKE_LOCK, "VSM",
                "DeviceScan" + sequenceNumber);
            if (wakeLock != null) {
                wakeLock.acquire();
                Logger2.warn("DeviceScan", "wakelock acquired");
            }
        } catch (Exception e) {
            wakeLock = null;
        }
    }

    /**
     * The field is cleared even when release throws, so the next scan's acquireWakeLock creates a
     * new lock.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Logger2.warn("DeviceScan", "wakelock released");
            } else {
                Logger2.warn("DeviceScan", "wakelock failed to release");
            }
        } catch (Exception e) {
        }
        wakeLock = null;
    }

    @Override
    public void finalize() {
        Logger2.info("DeviceScan", "garbage collected");
    }

    /**
     * Progress and counters for one scan, built for the enumerators ScanThread selected. The
     * per-type maps are keyed by enumerator name and filled only at construction. An object whose
     * scan type is not one of those names counts in the totals but in no per-type bucket.
     */
    class Statistics {
        /**
         * Keyed by enumerator instance. Values start at 0, are only raised by recordFinished, and
         * are set to 1 by markEnumeratorDone for enumerators that end early.
         */
        private final Map<ContentEnumerator, Float> progressByEnumerator;

        private final long startTime;
        /**
         * Zero means the scan is still running; both elapsedMillis and progress test for it.
         */
        private long endTime;

        private final AtomicLong cleanCount;
        private final AtomicLong detectionCount;
        private final AtomicLong errorCount;
        private final AtomicLong finishedCount;
        private final AtomicLong subItemCount;
        private final AtomicLong pendingTotal;
        private final AtomicLong pendingThreats;
        private final Map<String, AtomicLong> finishedByEnumerator;
        private final Map<String, AtomicLong> subItemsByType;
        private final Map<String, AtomicLong> pendingCounts;
        private final Map<String, AtomicLong> pendingThreatsByType;

        /**
         * Describe the object most recently reported, for snapshots. They are written both by
         * ScanThread and by scanner callbacks.
         */
        private String currentType;
        private String currentName;
        private String currentPath;
        /**
         * Identifier of the last APP-type object reported; it is kept while objects of other types
         * are reported.
         */
        private String appPath;

        /**
         * Create statistics for the given enumerators
         */
        public Statistics(List<ContentEnumerator> enumerators) {
            this.endTime = 0;
            this.cleanCount = new AtomicLong(0);
            this.detectionCount = new AtomicLong(0);
            this.errorCount = new AtomicLong(0);
            this.finishedCount = new AtomicLong(0);
            this.subItemCount = new AtomicLong(0);
            this.pendingTotal = new AtomicLong(0);
            this.pendingThreats = new AtomicLong(0);
            this.finishedByEnumerator = new HashMap<String, AtomicLong>();
            this.subItemsByType = new HashMap<String, AtomicLong>();
            this.pendingCounts = new HashMap<String, AtomicLong>();
            this.pendingThreatsByType = new HashMap<String, AtomicLong>();
            this.currentType = "";
            this.currentName = "";
            this.currentPath = "";
            this.appPath = "";

            this.progressByEnumerator = new HashMap<ContentEnumerator, Float>(enumerators.size());
            for (ContentEnumerator enumerator : enumerators) {
                this.progressByEnumerator.put(enumerator, 0.0f);
                this.finishedByEnumerator.put(enumerator.getName(), new AtomicLong(0));
                this.subItemsByType.put(enumerator.getName(), new AtomicLong(0));
                this.pendingCounts.put(enumerator.getName(), new AtomicLong(0));
                this.pendingThreatsByType.put(enumerator.getName(), new AtomicLong(0));
            }

            // elapsedRealtime is not affected by wall-clock changes and keeps counting through
            // sleep, so elapsed times stay consistent.
            this.startTime = SystemClock.elapsedRealtime();
        }

        public void markFinished() {
            this.endTime = SystemClock.elapsedRealtime();
        }

        /**
         * Measures up to now while endTime is 0. An end not after the start is treated as a
         * counter wrap: the distance from the start to Long.MAX_VALUE plus the end value.
         */
        public long elapsedMillis() {
            long endTime = this.endTime;
            if (0 == endTime) {
                endTime = SystemClock.elapsedRealtime();
            }

            if (endTime > this.startTime) {
                return endTime - this.startTime;
            }
            return (Long.MAX_VALUE - this.startTime) + endTime;
        }

        public void setCurrent(String name, String path) {
            this.currentName = name;
            this.currentPath = path;
        }

        /**
         * Called by ScanThread once per object per pass. It adds the number of scans the policy
         * planned (found plus skipped) to cleanCount before any result is known, and clears
         * currentPath.
         */
        public void recordClean(ScanObject obj, int scans) {
            this.currentType = obj.getScanType();
            this.currentName = obj.getDisplayName();
            this.currentPath = null;
            updateCurrent(obj);
            this.cleanCount.addAndGet(scans);
        }

        /**
         * Called from onScanDone. It moves the current item to the entry being scanned and adds
         * the sub-item count to the total and to the object's type bucket.
         */
        public void recordSubItems(ScanObject obj, String entry, long count) {
            this.currentType = obj.getScanType();
            this.currentName = obj.getDisplayName();
            this.currentPath = entry;
            updateCurrent(obj);
            this.subItemCount.addAndGet(count);

            AtomicLong counter = this.subItemsByType.get(obj.getScanType());
            if (counter != null) {
                counter.addAndGet(count);
            }
        }

        private void updateCurrent(ScanObject obj) {
            if (SourceType.APP.getValue().equals(obj.getScanType())) {
                this.appPath = obj.getIdentifier();
            }
        }

        public void recordError(ScanObject obj, String error) {
            this.errorCount.incrementAndGet();
        }

        public void recordDetection(Detection detection) {
            this.detectionCount.incrementAndGet();
        }

        /**
         * Called from onScanResult when an object has no tracked scans left. It removes
         * DeviceScan.ByEnumerator, so a second call for the same object still counts but can no
         * longer raise progress.
         */
        public void recordFinished(ScanObject obj) {
            this.finishedCount.incrementAndGet();
            AtomicLong itemCount = this.finishedByEnumerator.get(obj.getScanType());
            if (itemCount != null) {
                itemCount.incrementAndGet();
            } else {
                Logger2.info("DeviceScan.Statistics", "Logical error, itemFinished but was not belonged");
            }

            // Keep the highest progress reported for the object's enumerator
            Float itemProgress = (Float) obj.getAttribute("DeviceContentEnumerator.Progress");
            ContentEnumerator enumerator = (ContentEnumerator) obj.getAttribute("DeviceScan.ByEnumerator");
            obj.removeAttribute("DeviceScan.ByEnumerator");
            if ((itemProgress != null) && (enumerator != null)) {
                Float enumeratorProgress = this.progressByEnumerator.get(enumerator);
                if ((enumeratorProgress != null) && (itemProgress > enumeratorProgress)) {
                    this.progressByEnumerator.put(enumerator, itemProgress);
                }
            }
        }

        public void markEnumeratorDone(ContentEnumerator enumerator) {
            this.progressByEnumerator.put(enumerator, 1.0f);
        }

        /**
         * Each enumerator's getProgress() serves as its weight, not its progress. Example: weights
         * 1 and 3 with recorded progress 0.5 and 0.2 give (0.5 + 0.6) / 4 = 0.275. With no
         * enumerators, or all weights 0, the float division yields NaN. Once markFinished has run,
         * the result is 1 regardless.
         */
        public float progress() {
            if (0 != this.endTime) {
                return 1.0f;
            }

            // The entire progress is a weighted sum of each enumerator progress
            float sumWeight = 0.0f;
            float sumProgress = 0.0f;
            for (ContentEnumerator enumerator : this.progressByEnumerator.keySet()) {
                float weight = enumerator.getProgress();
                sumWeight += weight;
                sumProgress += (this.progressByEnumerator.get(enumerator) * weight);
            }
            return sumProgress / sumWeight;
        }

        /**
         * The pending figures are rebuilt from pendingDetections on every call. The pending threat
         * figures sum the number of threats per detection. Any exception while reading, such as a
         * concurrent change to the map, returns null instead of a snapshot.
         */
        public ScanSnapshot snapshot() {
            try {
                this.pendingTotal.set(0);
                this.pendingThreats.set(0);
                for (AtomicLong value : this.pendingCounts.values()) {
                    value.set(0);
                }
                for (AtomicLong threats : this.pendingThreatsByType.values()) {
                    threats.set(0);
                }
                // The values are copied first; a concurrent change to the map surfaces here as the
                // exception handled below.
                for (Detection detection : new ArrayList<Detection>(DeviceScanner.this.pendingDetections.values())) {
                    this.pendingTotal.incrementAndGet();
                    this.pendingThreats.addAndGet(detection.getThreats().length);
                    String type = detection.getSourceType();
                    AtomicLong pendingValue = this.pendingCounts.get(type);
                    if (pendingValue != null) {
                        pendingValue.incrementAndGet();
                    }
                    AtomicLong pendingThreats = this.pendingThreatsByType.get(type);
                    if (pendingThreats != null) {
                        pendingThreats.addAndGet(detection.getThreats().length);
                    }
                }

                // The idle flag uses the same test waitForParking uses to record FINISHED. The
                // per-type maps passed are this object's own instances, not copies made here.
                return new ScanSnapshot(this.currentType, this.currentName, this.currentPath, this.appPath,
                        this.progress(), this.elapsedMillis(), DeviceScanner.this.state == ScanPhase.PARKING
                        && (0 == DeviceScanner.this.pendingScans.get()) && (0 == DeviceScanner.this.pendingCount.get()),

                        this.cleanCount.get(), this.detectionCount.get(), this.errorCount.get(), this.finishedCount.get(), this.subItemCount.get(),
                        this.pendingTotal.get(), this.pendingThreats.get(), this.finishedByEnumerator, this.subItemsByType,
                        this.pendingCounts, this.pendingThreatsByType);
            } catch (Exception e) {
                return null;
            }
        }

    }

    /**
     * Producer thread for one scan. Its constructor runs on the caller of startScan and selects
     * enumerators by included type. run then drives each selected enumerator, parks, waits for
     * untracked scans and reports the outcome.
     */
    class ScanThread extends Thread {
        private final List<ContentEnumerator> enumeratorList;

        public ScanThread(List<String> includedTypes) {
            super("DeviceScan Ctrl");
            this.enumeratorList = new LinkedList<ContentEnumerator>();
            // Null entries are skipped; a type listed twice selects its enumerators twice.
            for (String type : includedTypes) {
                if (null == type) {
                    continue;
                }

                for (ContentEnumerator enumerator : DeviceScanner.this.enumerators) {
                    String ourType = enumerator.getName();
                    // An unnamed enumerator is not skipped: it is passed to
                    // PassiveContentEnumerator.groupByName once per included type, and everything
                    // returned is added.
                    if (ourType == null) {
                        // Enumerator does not specify its type
                        this.enumeratorList.addAll(PassiveContentEnumerator.groupByName(enumerator, Collections.singletonList(type)));

                        if (Logger2.isLoggable("DeviceScan:ScanThread", Log.WARN)) {
                            Logger2.info("DeviceScan:ScanThread", "Enumerator [" + enumerator.getDescription()
                                + "] does not specify a type. Performance penalty applied!");
                        }

                    } else if (ourType.equals(type)) {
                        this.enumeratorList.add(enumerator);
                    }
                }
            }

            // Built from the selected list so progress and per-type counters cover exactly the
            // enumerators this scan walks. It runs inside startScan's locks, before the thread
            // starts.
            DeviceScanner.this.statistics = new Statistics(enumeratorList);
        }

        @Override
        public void run() {
            Logger2.warn("DeviceScan:ScanThread", "Thread started");
            acquireWakeLock();
            notifyStarted();
            // open and reset bracket each enumerator. Here abort is checked only between
            // enumerators, while scanEnumerator checks it before each object.
            for (ContentEnumerator enumerator : this.enumeratorList) {
                enumerator.open();
                scanEnumerator(enumerator);
                enumerator.reset();
                if (this.isAborted()) {
                    break;
                }
            }

            // Wait for all in-flighting, resident scan tasks to complete or timeout
            this.waitForParking();

            // Wait for outstanding reference scans
            this.waitForReferenceScans();

            // STOPPED is set before onFinished, so any callback arriving from then on is dropped
            // by the STOPPED checks in ManagerCallback.
            state = ScanPhase.STOPPED;
            statistics.markFinished();

            // Example: 125000 ms gives 125 s, logged as 2m5s.
            long elapsedSeconds = statistics.elapsedMillis() / 1000;
            if (Logger2.isLoggable("DeviceScan:ScanThread", Log.INFO)) {
                Logger2.warn("DeviceScan:ScanThread", "Device Scan finished in " + (elapsedSeconds / 60)
                    + "m" + (elapsedSeconds % 60) + "s");
                Logger2.warn("DeviceScan:ScanThread", "Time used in clean notifications : "
                    + String.format("%.2f", cleanNotifyMillis / 1000.0f));
                Logger2.warn("DeviceScan:ScanThread", "Time used in threat notifications: "
                    + String.format("%.2f", threatNotifyMillis / 1000.0f));
            }

            // Copied under the monitor onScanResult also holds, so no late result can change the
            // list while it is built.
            synchronized (pendingDetections) {
                notifyFinished(result, new LinkedList<Detection>(pendingDetections.values()));
            }
            releaseWakeLock();
            Logger2.warn("DeviceScan:ScanThread", "Thread terminated");
        }

        /**
         * Returns early, marking the enumerator done for progress, if it has no objects or no
         * scanner accepts its type. Otherwise scanners are prepared, sorted and split. Reference
         * scanners get a full pass over the objects first, then the others get a second pass
         * throttled by pendingScans.
         */
        private void scanEnumerator(ContentEnumerator enumerator) {
            // Scan all objects of one enumerator with the scanners registered for its type.

            String enumeratorType = enumerator.getName();
            ContentEnumerator source = enumerator;
            source.rewind();
            if (!source.hasNext()) {
                statistics.markEnumeratorDone(enumerator);
                return;
            }

            List<Scanner> scanners = scannersFor(enumeratorType);
            if (scanners.size() == 0) {
                if (Logger2.isLoggable("DeviceScan:ScanThread", Log.WARN)) {
                    Logger2.info("DeviceScan:ScanThread", "No scanner registered for " + enumeratorType);
                }
                statistics.markEnumeratorDone(enumerator);
                return;
            }

            for (Scanner scanner : scanners) {
                scanner.prepare();
            }

            // Sort scanners by their order
            Collections.sort(scanners, new Comparator<Scanner>() {
                // Ascending by getOrder(); this is the order in which the scanner lists reach the
                // policy's evaluate.
                public int compareByOrder(Scanner s1, Scanner s2) {
                    return s1.getOrder() - s2.getOrder();
                }

                @Override
                public int compare(Scanner s1, Scanner s2) {
                    return compareByOrder(s1, s2);
                }
            });

            List<Scanner> referenceScanners = new LinkedList<Scanner>();
            Iterator<Scanner> iterator = scanners.iterator();
            // Reference scanners move to their own list whether tracked or not. Any untracked
            // scanner, reference or not, can raise maxReferenceSeconds. Example: untracked
            // scanners with 30 and 120 seconds leave 120, so the final wait lasts up to 120000 ms.
            while (iterator.hasNext()) {
                Scanner scanner = iterator.next();
                int scannerTimeout = scanner.getSeconds();
                if (scanner.isReference()) {
                    iterator.remove();
                    referenceScanners.add(scanner);
                }
                if (!scanner.isTracked() && (scannerTimeout > maxReferenceSeconds)) {
                    maxReferenceSeconds = scannerTimeout;
                }
            }

            if (!referenceScanners.isEmpty()) {
                // Enumerate through a cache so the objects can be enumerated again below
                source = new CachedContentEnumerator(enumerator);
                while (source.hasNext() && !this.isAborted()) {
                    ScanObject obj = source.next();
                    AtomicInteger counter = null;
                    // putIfAbsent under the object's monitor means both passes and concurrent
                    // callbacks share one stamp and one per-object counter.
                    synchronized (obj) {
                        obj.putIfAbsent("DeviceScan.SeqNum", sequenceNumber);
                        obj.putIfAbsent("DeviceScan.PendingScans", new AtomicInteger(0));
                        obj.putIfAbsent("DeviceScan.ByEnumerator", enumerator);
                        counter = (AtomicInteger) obj.getAttribute("DeviceScan.PendingScans");
                    }

                    // found is added where onScanResult subtracts for tracked scanners, skipped
                    // where it subtracts for untracked ones. In this pass found goes to
                    // pendingCount, the counter tracked reference results lower.
                    ScanPolicy.ScanCounts scanCounts = policyFor(enumeratorType).evaluate(referenceScanners, obj);
                    counter.addAndGet(scanCounts.found);
                    pendingCount.addAndGet(scanCounts.found);
                    pendingReferences.addAndGet(scanCounts.skipped);
                    statistics.recordClean(obj, scanCounts.found + scanCounts.skipped);
                }
                // All reference scans have been queued at this point.
                for (Scanner scanner : referenceScanners) {
                    scanner.flush();
                }
                // Rewind so the remaining scanners see the same objects
                source.rewind();
            }

            while (source.hasNext() && !this.isAborted()) {
                // Enumerate entries and kick off the scanning of the remaining scanners.
                ScanObject obj = source.next();
                AtomicInteger counter = null;
                // Keeps the stamp and counter set in the reference pass, so the per-object count
                // covers both passes.
                synchronized (obj) {
                    obj.putIfAbsent("DeviceScan.SeqNum", sequenceNumber);
                    obj.putIfAbsent("DeviceScan.PendingScans", new AtomicInteger(0));
                    obj.putIfAbsent("DeviceScan.ByEnumerator", enumerator);
                    counter = (AtomicInteger) obj.getAttribute("DeviceScan.PendingScans");
                }

                // Same accounting as the reference pass, except that found also goes into
                // pendingScans, the throttle counter.
                ScanPolicy.ScanCounts scanCounts = policyFor(enumeratorType).evaluate(scanners, obj);
                counter.addAndGet(scanCounts.found);
                pendingReferences.addAndGet(scanCounts.skipped);
                statistics.recordClean(obj, scanCounts.found + scanCounts.skipped);
                // only interested in tracked scanners
                int pendingCount = pendingScans.addAndGet(scanCounts.found);
                // Every scanner of this pass is flushed before blocking in awaitPendingScans. That
                // call returns once results take pendingScans below lowWatermark or the phase
                // leaves SCANNING.
                if (pendingCount > highWatermark) {
                    // Time to slow down
                    for (Scanner scanner : scanners) {
                        scanner.flush();
                    }
                    awaitPendingScans();
                }
            }
            // Only the non-reference scanners get finish() here; the reference ones were flushed
            // after their pass.
            for (Scanner scanner : scanners) {
                scanner.flush();
                scanner.finish();
            }
        }

        /**
         * Doubles as the pause point: it blocks on lock while PAUSED, then reports whether the
         * scan is ABORTING. Each producer loop therefore stops before its next object.
         */
        private boolean isAborted() {
            // Block until not paused
            while (state == ScanPhase.PAUSED) {
                synchronized (lock) {
                    try {
                        // We must check the state in this lock again
                        if (state == ScanPhase.PAUSED) {
                            lock.wait();
                        }
                    } catch (InterruptedException exc) {
                    }
                }
            }
            return (state == ScanPhase.ABORTING);
        }

        /**
         * Moves to PARKING unless already aborting, then waits on lock until both tracked counters
         * are zero or the phase changes. result is preset to ABORTED and becomes FINISHED only
         * through the zero test, so an abort before or during parking reports ABORTED.
         */
        private void waitForParking() {
            synchronized (lock) {
                if (state != ScanPhase.ABORTING) {
                    state = ScanPhase.PARKING;
                }
            }

            // State is in parking or aborting
            result = ScanOutcome.ABORTED;

            while (true) {
                synchronized (lock) {
                    if (state == ScanPhase.PARKING) {
                        try {
                            // Re-check the pending counts at least once a second
                            lock.wait(1000);
                            // The test runs only after a wait, so even with nothing pending the
                            // method returns only after a notify or up to one second.
                            if ((0 == pendingScans.get()) && (0 == pendingCount.get())) {
                                result = ScanOutcome.FINISHED;
                                Logger2.warn("DeviceScan:ScanThread", "Scan finished successfully");
                                break;
                            }
                        } catch (InterruptedException e) {
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * While PARKING, polls every 200 ms until no untracked scans remain or maxReferenceSeconds
         * have passed. With maxReferenceSeconds at 0, as after abortScan, the loop never runs. If
         * untracked scans remain afterwards, every registered scanner is cancelled.
         */
        private void waitForReferenceScans() {
            // Clears the displayed item; the loop below reuses currentName as a moving dots
            // indicator.
            statistics.setCurrent("", null);
            int maxWaitMillis = 1000 * maxReferenceSeconds;
            int waitMillis = 0;
            int sleepMillis = 200;

            if (pendingReferences.get() <= 0) {
                Logger2.warn("DeviceScan:ScanThread", "No need to wait for reference scans");
                return;
            }
            while ((waitMillis < maxWaitMillis) && (pendingReferences.get() > 0)) {
                // Check whether the user has aborted the device scan
                if (state == ScanPhase.PARKING) {
                    // Waits on the thread object itself as a timed 200 ms pause; waitMillis
                    // advances by 200 per round.
                    synchronized (this) {
                        try {
                            wait(sleepMillis);
                            waitMillis += sleepMillis;
                            // Example: after 600 ms dots is 6 and the name shows 12 periods; at
                            // 2000 ms it wraps back to 0.
                            int dots = (waitMillis / 100) % 20;
                            String s = "";
                            for (int i = 0; i < dots; i++)
                                s += "..";
                            statistics.setCurrent(s, null);
                        } catch (InterruptedException exc) {
                        }
                    }
                } else {
                    if (state == ScanPhase.ABORTING) {
                        // Do not bother to wait for references to finish if user has aborted
                        result = ScanOutcome.ABORTED;
                    }
                    break;
                }
            }

            if (pendingReferences.get() > 0) {
                // Still pending refs at this point. Cancel them all
                for (Iterator<Scanner> itor = scanners.iterator(); itor.hasNext();) {
                    Scanner scanner = itor.next();
                    scanner.cancel();
                }
            }
            if (pendingReferences.get() <= 0) {
                Logger2.warn("DeviceScan:ScanThread", "Reference scans finished");
            } else {
                if (Logger2.isLoggable("DeviceScan:ScanThread", Log.WARN)) {
                    Logger2.info("DeviceScan:ScanThread", "Reference scans did not finish, " + pendingReferences.get() + " undone");
                }
            }
            return;
        }

        @Override
        public void finalize() {
            Logger2.info("DeviceScan:ScanThread", "garbage collected");
        }
    }

    /**
     * Single callback shared by every scanner. Apart from onScanStart, each method drops calls
     * that arrive while STOPPED or concern objects whose DeviceScan.SeqNum differs from this
     * scan's. It then updates statistics, counters and detections.
     */
    class ManagerCallback implements Scanner.ScanCallback {
        private ManagerCallback() {
        }

        @Override
        public void onScanStart(Scanner scanner, ScanObject object) {
            notifyScanned(scanner, object);
        }

        @Override
        public void onScanError(Scanner scanner, ScanObject object, String error) {
            if (Logger2.isLoggable("DeviceScan:ScanCB", Log.ERROR)) {
                Logger2.verbose("DeviceScan:ScanCB", "[" + scanner.getName() + "] "
                    + (null != object ? object.getDisplayName() : "Unknown Object") + " : error " + error);
            }
            if (state == ScanPhase.STOPPED) {
                return;
            }
            if (null != object) {
                Integer seqNum = (Integer) object.getAttribute("DeviceScan.SeqNum");
                if ((seqNum == null) || (seqNum.intValue() != sequenceNumber.intValue())) {
                    if (Logger2.isLoggable("DeviceScan:ScanCB", Log.INFO)) {
                        Logger2.warn("DeviceScan:ScanCB", "Scanner (" + scanner.getName()
                            + ") finished for object (" + object.getDisplayName() + ") that I do not own.");
                    }
                    return;
                }
            }
            statistics.recordError(object, error);
        }

        @Override
        public void onScanDone(Scanner scanner, ScanObject object, String entry, long subItems) {
            if (state == ScanPhase.STOPPED) {
                return;
            }
            Integer seqNum = (Integer) object.getAttribute("DeviceScan.SeqNum");
            if ((seqNum != null) && (seqNum.intValue() == sequenceNumber.intValue())) {
                statistics.recordSubItems(object, entry, subItems);
                return;
            }

            if (Logger2.isLoggable("DeviceScan:ScanCB", Log.INFO)) {
                Logger2.warn("DeviceScan:ScanCB", "Scanner (" + scanner.getName()
                    + ") finished for object (" + object.getDisplayName() + ") that I do not own.");
            }
        }

        @Override
        public synchronized void onScanResult(Scanner scanner, ScanObject object, Detection detection, boolean finalResult) {
            if (object == null) {
                throw new IllegalArgumentException();
            }
            if (state == ScanPhase.STOPPED) {
                return;
            }
            Integer seqNumObj = (Integer) object.getAttribute("DeviceScan.SeqNum");
            if ((seqNumObj == null) || (seqNumObj.intValue() != sequenceNumber.intValue())) {
                if (Logger2.isLoggable("DeviceScan:ScanCB", Log.INFO)) {
                    Logger2.warn("DeviceScan:ScanCB", "Scanner (" + scanner.getName()
                        + ") finished for object (" + object.getDisplayName() + ") that I do not own.");
                }
                return;
            }

            synchronized (pendingDetections) {
                synchronized (lock) {
                    if (state == ScanPhase.PARKING) {
                        // Wake the parking scan thread so it re-checks the pending counts
                        lock.notifyAll();
                    }
                }

                // Counted for every owned result, including calls whose detection is null.
                statistics.recordDetection(detection);

                // Each result lowers exactly one global counter, matching where scanEnumerator
                // added. Tracked reference results lower pendingCount, other tracked results lower
                // pendingScans, and untracked results lower pendingReferences.
                if (scanner.isTracked()) {
                    if (scanner.isReference()) {
                        pendingCount.decrementAndGet();
                    } else {
                        // Waking only below lowWatermark gives hysteresis: a producer that stopped
                        // above 64 resumes only once fewer than 20 remain.
                        if (pendingScans.decrementAndGet() < lowWatermark) {
                            wakeWaiters();
                        }
                    }
                } else {
                    pendingReferences.decrementAndGet();
                }
                // Stays true when the object carries no per-object counter.
                boolean done = true;
                // The local pendingCount is the object's own counter. Untracked results never
                // lower it, so zero means no tracked scan from either pass remains.
                synchronized (object) {
                    AtomicInteger pendingCount = (AtomicInteger) object.getAttribute("DeviceScan.PendingScans");
                    if (pendingCount != null) {
                        if (scanner.isTracked()) {
                            pendingCount.decrementAndGet();
                        }
                        done = (0 == pendingCount.get());
                    }
                }
                // Only a tracked non-reference result can mark the object finished in statistics.
                if (done && scanner.isTracked() && !scanner.isReference()) {
                    statistics.recordFinished(object);
                }
                // Non-final results only adjust counters; the score and the stored detection
                // change only on a final result.
                if (finalResult) {
                    if ((null == detection) || (null == detection.getThreats())) {
                        object.updateScore(scanner.getCost());
                    }

                    ScanPolicy policy = policyFor(object.getScanType());
                    // Even if the scanner reported a threat, we need to check whether the current policy counts it.
                    Detection res = policy.merge(pendingDetections.remove(object), detection);
                    // The previous detection was removed before merging. When merge returns null,
                    // the object keeps no stored detection and listeners get onClean.
                    if (res != null) {
                        pendingDetections.put(object, res);
                        if (Logger2.isLoggable("DeviceScan:ScanCB", Log.WARN)) {
                            Logger2.info("DeviceScan:ScanCB", "[" + scanner.getName() + "] "
                                + object.getDisplayName() + " : threat detected");
                        }

                        notifyThreat(res);
                    } else {
                        if ((null != detection) && Logger2.isLoggable("DeviceScan:ScanCB", Log.WARN)) {
                            Logger2.info("DeviceScan:ScanCB", "[" + scanner.getName() + "] " + object.getDisplayName()
                                + " : threat detected, but ignored by scan policy");
                        }

                        // Notify clean (even if a threat has been found and ignored.).
                        notifyClean(object, scanner.getCost());
                    }
                }
            }
        }
    }
}
