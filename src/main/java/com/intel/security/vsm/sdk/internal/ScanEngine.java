/*
 * Runs virus scans and engine commands on a pool of worker threads, each of which owns its own
 * scanning engine. Callers first call initEnv, then getInstance, which builds the singleton and
 * blocks until a worker has read the engine version. submitCommand and enqueue put work on three
 * shared queues: commands, a priority-ordered scan queue and a low-priority backlog. Both then
 * call adjustThreads, which sizes the pool from the queued count and the mode's target. Each
 * worker takes priority scans first, then commands, then backlog items, then pending delta-scan
 * records, and a backlog scan yields to newly pending work by requeuing its item. Progress and
 * results go to the item's own listener and then to every registered listener.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.MCSVersion;
import com.zenrivio.engine.Profile;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.engine.ScanResult;
import com.zenrivio.engine.android.MCSEngine;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class ScanEngine {
	
    /**
     * setMode turns each mode into targetThreads from maxThreads: MIN one thread, CONSERV a
     * quarter, COOP half, MAX all but one slot, never below one.
     */
    public enum ScanMode {
        MIN,
        CONSERV,
        COOP,
        MAX
    }

    private final ConcurrentLinkedQueue<ScanEngine.ScanCommand> commands = new ConcurrentLinkedQueue<ScanEngine.ScanCommand>();
    /**
     * The comparator puts higher priorities first, so poll returns the largest: items with
     * priorities 2, 5 and 3 come out as 5, 3, 2. Items of equal priority have no set order.
     */
    private final PriorityBlockingQueue<ScanObject> scanQueue = new PriorityBlockingQueue<ScanObject>(20, new Comparator<ScanObject>()
    {
        public int compareScores(ScanObject lhs, ScanObject rhs)
        {
            return rhs.getPriority() - lhs.getPriority(); //descending order
        }

        @Override
        public int compare(ScanObject lhs, ScanObject rhs) {
            return compareScores(lhs, rhs);
        }
    });
    /**
     * Holds items with priority zero or below; only threads whose index is at most targetThreads
     * take from it, and a backlog scan that yields puts its item back at the tail.
     */
    private final ConcurrentLinkedQueue<ScanObject> backlog = new ConcurrentLinkedQueue<ScanObject>();
    /**
     * Notified for every item after the item's own listener, on the scanning thread.
     */
    private final Registry<ScanEngine.ScanListener> callbacks = new SortedList<ScanEngine.ScanListener>();
    /**
     * One more than the CPU count; thread slots are numbered 1 through maxThreads.
     */
    private final int maxThreads;

    /**
     * Threads with an index up to this value are regular workers; a higher index marks an overload
     * thread started beside them.
     */
    private int targetThreads = 1;
    private final SparseArray<ScanEngine.ScanThread> threads;
    private int defaultPriority = Thread.NORM_PRIORITY;
    private ScanEngine.ScanMode mode = ScanEngine.ScanMode.COOP;
    /**
     * adjustThreads runs targetThreads workers only when more than this many entries wait across
     * all three queues, and one worker otherwise.
     */
    private int overloadThreshold = 20;
    /**
     * An idle worker splits this into 50 ms sleeps, 5000 / 50 = 100 steps.
     */
    private int idleWaitMs = 5000;
    private boolean overloadEnabled = true;
    /**
     * Raised when priority scans or commands arrive while overload handling is on. It is cleared
     * by a worker as it starts each loop pass and by a backlog scan that yields. A delayed
     * overload thread that finds it cleared exits without creating an engine.
     */
    private final AtomicBoolean workPending = new AtomicBoolean(false);

    /**
     * The version every worker's engine must match. It stays null until the version command or a
     * refreshing command has run, and while it is null no worker compares versions.
     */
    private MCSVersion version = null;
    
    private static ScanEngine instance = null;
    private static ConfigAtom[] configAtoms = null;
    private static Context appContext = null;
    
    /**
     * maxThreads must be set before the SparseArray and setMode use it. initVersion then blocks
     * the caller until a worker thread has run the version command, so construction already starts
     * the first worker.
     */
    private ScanEngine() {
        this.maxThreads = getCpuCount() + 1;
        this.threads = new SparseArray(maxThreads);
        this.setMode(ScanMode.COOP);
        this.initVersion();
    }

    // Clears the delta scan records.
    public void clearScannedApps() {
        DeltaScanManager.getInstance(appContext).clearQueue();
        Logger2.debug("McsScanEngine", "clear scanned app records.");
    }

    /**
     * Commands run in submission order, and only when the priority scan queue is empty.
     */
    public synchronized void submitCommand(ScanEngine.ScanCommand cmd) {
        this.commands.add(cmd);
        if(overloadEnabled) workPending.set(true);
        this.adjustThreads();
    }

    /**
     * Only positive priorities mark work as pending, so a backlog item never makes a running
     * backlog scan yield.
     */
    public synchronized void enqueue(ScanObject item) {
        if(item.getPriority() > 0) {
            this.scanQueue.add(item);
            if(overloadEnabled) workPending.set(true);
        } else {
            this.backlog.add(item);
        }
        this.adjustThreads();
    }

    /**
     * With four CPUs, maxThreads is 5: MIN gives 1, CONSERV 5/4 = 1, COOP 5/2 = 2, MAX 4. The new
     * target takes effect the next time adjustThreads runs; running threads are not touched here.
     */
    public void setMode(ScanEngine.ScanMode mode) {
        this.mode = mode;
        int tt = 1; //MIN
        switch(this.mode) {
        case MIN:
            tt = 1;
            break;
        case CONSERV:
            tt = this.maxThreads / 4;
            break;
        case COOP:
            tt = this.maxThreads / 2;
            break;
        case MAX:
            tt = this.maxThreads - 1;
            break;
        default:
            break;
        }

        // With two CPUs, maxThreads is 3 and CONSERV gives 3/4 = 0, which is raised here to one.
        if(tt < 1) //at least one thread needed
            tt = 1;
        this.targetThreads = tt;
    }
    
    /**
     * With target 2 and threshold 20: 25 queued entries give 2, 3 entries give 1, and an empty set
     * of queues gives 0, which asks every thread to stop.
     */
    private synchronized void adjustThreads() {
        int qsize = this.backlog.size() + this.scanQueue.size() + this.commands.size();
        int active = this.countActiveThreads();
        int tt = 0;
        if(qsize > this.overloadThreshold) {
            tt = this.targetThreads;
        } else if(qsize > 0) {
            tt = 1;
        }

        // While work remains, the count never drops below the threads already running, but it is
        // capped at targetThreads: 3 active and tt 1 with target 2 gives 2.
        if(tt > 0 && tt < active) {
            tt = active;
            if(tt > this.targetThreads) {
                tt = this.targetThreads;
            }
        }
        // While priority scans or commands wait, a backlog exists and a thread is busy, one slot
        // beyond the target is requested. In MAX mode the target plus one equals maxThreads, the
        // largest count startOrStopThreads accepts.
        if(scanQueue.size() + commands.size() > 0 &&
           backlog.size() > 0 && active > 0) {
            tt += 1;
            Logger2.warn("McsScanEngine", "Overload thread will start.");
        }
        this.startOrStopThreads(tt);
    }
    
    /**
     * Counts filled slots, which includes threads already asked to stop that have not yet removed
     * themselves.
     */
    private synchronized int countActiveThreads() {
        int res = 0;
        synchronized(this.threads) {
            for(int i = 1; i <= this.maxThreads; ++i) {
                ScanEngine.ScanThread t = this.threads.get(i);
                if(null != t) {
                    ++res;
                }
            }
        }

        return res;
    }
    
    private synchronized void startOrStopThreads(int tt) {
        // A count outside 0..maxThreads is ignored and every thread is left as it is.
        if(tt < 0 || tt > this.maxThreads) {
            return;
        }

        // Holding the array lock across start and put matters: a new thread removes its own slot
        // only under this same lock, so it cannot remove the slot before it is stored.
        synchronized(this.threads) {
	        for(int i = 1; i <= this.maxThreads; ++i) {
	            ScanEngine.ScanThread t = this.threads.get(i);
	            if(i <= tt) {
	                if(null == t) {
	                    t = new ScanEngine.ScanThread(i);
	                    t.start();
	                    this.threads.put(i, t);
	                } else {
	                    // A thread asked to stop but still in its loop or idle wait is reused
	                    // instead of a new one being started.
	                    t.activate();
	                }

	                // Workers run at priority 7 (NORM_PRIORITY + 2) while priority scans are
	                // queued. They drop back to defaultPriority at a later adjustment made after
	                // that queue is empty.
	                int tp = this.defaultPriority;
	                if(this.scanQueue.size() > 0) {
	                    tp = Thread.NORM_PRIORITY + 2;
	                }

	                if(tp != t.getPriority()) {
	                    t.setPriority(tp);
	                    if(Logger2.isLoggable("McsScanEngine", Log.INFO)) {
	                        Logger2.warn("McsScanEngine", "Changed thread priority for [" + t.getName() + "] to " + tp);
	                    }
	                }
	            } else if(null != t) {
	                // This is only a request; the thread clears its own slot after its loop ends.
	                t.requestStop();
	            }
	        }
        }
    }
    
    /**
     * The item's own listener, stored under "McsScanEngine.ScanCB", is called before the
     * registered ones, and both run on the scanning thread.
     */
    private void notifyProgress(ScanObject item, String label, long delta) {
        ScanEngine.ScanListener l = (ScanEngine.ScanListener)item.getAttribute("McsScanEngine.ScanCB");
        if (null != l) {
            l.onProgress(item, label, delta);
        }

        for (ScanEngine.ScanListener listener : this.callbacks.getAll()) {
            listener.onProgress(item, label, delta);
        }

    }
    
    /**
     * res is null when the item expired, its type is unsupported or the scan left nothing to
     * report.
     */
    private void notifyResult(ScanObject item, ScanResult res) {
        ScanEngine.ScanListener l = (ScanEngine.ScanListener)item.getAttribute("McsScanEngine.ScanCB");
        if(null != l) {
            l.onResult(item, res);
        }

        for (ScanEngine.ScanListener listener : this.callbacks.getAll()) {
            listener.onResult(item, res);
        }

    }
    
    /**
     * The done flag keeps a notify that fires before the wait from being lost. onComplete runs on
     * success and on failure, including when a worker cannot create its engine, so the wait ends
     * either way. An interrupt also ends it, possibly leaving version null.
     */
    private void initVersion() {
    	final Object lock = new Object();
    	final AtomicBoolean done = new AtomicBoolean(false);
        this.submitCommand(new ScanEngine.ScanCommand() {
            public void prepare() {
            }

            public void execute(MCSEngine engine) throws EngineException {
                version = engine.getVersion();
            }

            public void onComplete(boolean success) {
                if(!success) {
                    Logger2.verbose("McsScanEngine", "Failed to get MCS Version");
                }
                synchronized(lock) {
                    done.set(true);
                    lock.notify();
                }
            }

            public boolean requiresRefresh() {
                return false;
            }

            public String getDescription() {
                return "Refresh MCS Version";
            }
        });
        if(version == null) {
            synchronized(lock) {
                try {
                    while(!done.get()) lock.wait();
                } catch (InterruptedException ignored) {
                    ;
                }
            }
        }
    }
    
    /**
     * Joins the three parts with dots in the same order workers use for their own engine, so a
     * worker recreates its engine whenever the two strings differ. Returns "" if any part is
     * missing.
     */
    public String getVersionString() {
        if(this.version != null && this.version.getMCSVer() != null && this.version.getXLMVer() != null && this.version.getSDBVer() != null) {
            StringBuilder sbv = new StringBuilder(this.version.getMCSVer());
            sbv.append(".").append(this.version.getXLMVer()).append(".").append(this.version.getSDBVer());
            return sbv.toString();
        } else {
            return "";
        }
    }
    
    public String getMcsVersion() {
        return (this.version!=null && this.version.getMCSVer()!=null)? this.version.getMCSVer(): "";
    }
    
    public String getXlmSdbVersion() {
        if(this.version != null && this.version.getXLMVer()!=null && this.version.getSDBVer()!=null) {
            StringBuilder sb=new StringBuilder(this.version.getXLMVer());
            sb.append(".");
            sb.append(this.version.getSDBVer());
            return sb.toString();
        }else{
            return "";
        }
    }
    
    @Override
    public void finalize() {
        
    }

    /**
     * The directory is created even when context or configAtoms is null; in that case nothing is
     * stored and getInstance still throws.
     */
    public static void initEnv( Context context, ConfigAtom[] configAtoms ) {
    	FileUtils.makeDirs( McsDirectory.getDirectory( context ) );
    	if( context==null || configAtoms==null )
    		return;
    	synchronized(ScanEngine.class) {
        	appContext = context.getApplicationContext();
            ScanEngine.configAtoms =configAtoms; 
        }
    }

    /**
     * Only engines created after this call see the new atoms, since each worker reads configAtoms
     * when it creates or recreates its engine.
     */
    public static void setConfigAtoms( ConfigAtom[] configAtoms ) {
        synchronized(ScanEngine.class) {
        	ScanEngine.configAtoms = configAtoms;
        }
    }
    
    /**
     * The first successful call constructs the engine and, while holding the class lock, blocks
     * until the version command has run.
     */
    public static synchronized ScanEngine getInstance() {
        if (null	== instance) {
        	if(configAtoms == null || appContext == null)
        		throw new IllegalStateException("Call initEnv first");
            instance = new ScanEngine();
        }

        return instance;
    }

    /**
     * API 17 and later use availableProcessors. Older versions count the entries in
     * /sys/devices/system/cpu named "cpu" plus digits, so cpu0 to cpu3 give 4, while cpufreq and
     * cpuidle are skipped. Any failure, such as listFiles returning null, gives 1.
     */
    public static int getCpuCount() {
    	int cpus =1;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
         	cpus = Runtime.getRuntime().availableProcessors();
        } else {
        	try {
        		final String CPU_INFO_DIR = "/sys/devices/system/cpu/";

	            //Get directory containing CPU info
	            final File dir = new File(CPU_INFO_DIR);
	 
	            //Filter to only list the devices we care about
	            final File[] files = dir.listFiles(new FileFilter() {
				@Override
	            public boolean accept(File pathname) {     
	            	if  (Pattern.matches("cpu[0-9]+",pathname.getName()))
	                	return true;
	                else
	                	return false;
	              }      
	            });
	 
	            //Return the number of cores
	            cpus = files.length; 
            } catch(Exception e) {
            	cpus =1;
            }
        } 
        return cpus; 
    }
    
    /**
     * Both methods run on a scan worker thread, not on the caller's thread.
     */
    public interface ScanListener {
        void onProgress(ScanObject item, String label, long delta);

        void onResult(ScanObject item, ScanResult result);
    }

    /**
     * A worker calls prepare, execute, requiresRefresh, then onComplete once, and an exception
     * from prepare or execute makes success false. If the worker cannot create its engine, each
     * queued command gets only onComplete(false).
     */
    public interface ScanCommand {
        void prepare();

        void execute(MCSEngine engine) throws EngineException;

        void onComplete(boolean success);

        boolean requiresRefresh();

        String getDescription();
    }
    
    /**
     * Each worker owns its engine, callback and infection list; the queues, thread table and
     * expected version are shared through the enclosing ScanEngine.
     */
    class ScanThread extends Thread {
        private final ScanCallback callback = new ScanCallback();
        /**
         * The loop condition; it is cleared by requestStop or an engine failure and set again by
         * activate.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);
        /**
         * False while a priority-queue item is being scanned, so only backlog scans can yield.
         */
        private final AtomicBoolean mayYield = new AtomicBoolean(true);
        /**
         * Set when a backlog scan gave way to pending work; a yielded scan reports no result and
         * stores no delta record.
         */
        private final AtomicBoolean yielded = new AtomicBoolean(false);
        private MCSEngine engine = null;
        private ScanObject currentItem = null;
        /**
         * Collects every infection the callback reports for the current item, so an
         * EngineException can still return partial results; cleared before each poll.
         */
        private final List<Infection> infections = new LinkedList<Infection>();
        private MCSVersion engineVersion = null;
        private final int index;
        private int itemsScanned = 0;
        private long scanTimeMs = 0L;
        private long reportTimeMs = 0L;
        private long callbackTimeMs = 0L;

        public ScanThread(int idx) {
        	super("MCS Scan Thread " + idx);
            this.index = idx;
        }

        public void requestStop() {
            this.running.set(false);
        }

        public void activate() {
            this.running.set(true);
        }

        /**
         * Runs under the ScanEngine lock, so workers install the initial signature data one at a
         * time and enqueue and submitCommand wait meanwhile. When the engine reports SDB version
         * "0", an asset is copied to dataDir/initDru.tmp and passed to scanUpdate. The temp file
         * is deleted whether or not that works, and errors are only logged.
         */
        private void initDatabase() {
            synchronized(ScanEngine.this) {
                String dataDir = appContext.getApplicationInfo().dataDir + "/";
                String sdbini = "initDru.tmp";
                String tempPath = dataDir + sdbini;
                try {
                    this.engineVersion = this.engine.getVersion();
                    if (Logger2.isLoggable("McsScanEngine", Log.INFO)) {
                        Logger2.warn(
                                this.getName(),
                                "Loader ver" + this.engineVersion.getLdrVer() + ", MCS ver:"
                                        + this.engineVersion.getMCSVer() + ", Eng ver:"
                                        + this.engineVersion.getMCSVer() + ", SDB version: "
                                        + this.engineVersion.getSDBVer());
                    }

                    if(this.engineVersion.getSDBVer().equals("0")) {
                        Logger2.warn(this.getName(), "Install initial sdb.");
                        FileUtils.copyAsset( appContext, dataDir, sdbini,  "vsm_init_dru.dat" );
                        ConfigAtom[] scanUpdateAtoms = new ConfigAtom[1];

                        scanUpdateAtoms[0] = new ConfigAtom(MCSEngineBase.UPDATEFILE, tempPath);
                        this.engine.scanUpdate(scanUpdateAtoms, null);
                    }
                } catch (Exception e) {
                    Logger2.warn(this.getName(), "Error initializing SDB", e);
                } finally {
                    FileUtils.deleteIfExists(tempPath);
                }

            }
        }


        /**
         * Looks up the class named in the string by reflection and builds it with the application
         * context and atoms. If that class or its constructor is missing or fails, a regular
         * MCSEngine is built from the static configAtoms instead.
         */
        private MCSEngine createEngine(Context context, ConfigAtom[] atoms) throws EngineException {
            MCSEngine dummy;
            try {
                Class<?> clazz = Class.forName("com.zenrivio.engine.android.DummyMCSEngine");
                Constructor<?> cons = clazz.getConstructor(new Class[]{Context.class, ConfigAtom[].class});
                dummy = (MCSEngine)(cons.newInstance(new Object[]{appContext.getApplicationContext(), atoms}));
                Logger2.debug("McsScanEngine", "Dummy MCS scan...");
            } catch (Exception e) {
                dummy = new MCSEngine(appContext.getApplicationContext(), configAtoms);
            }
            return dummy;
        }

        public void run() {
            // A thread above targetThreads was started as an overload thread. It waits 100 ms and,
            // if another worker or a yielding backlog scan cleared workPending meanwhile, frees
            // its slot and exits before creating an engine.
            if(this.index > ScanEngine.this.targetThreads && ScanEngine.this.overloadEnabled) {
                try {
                    sleep(100L);
                } catch (InterruptedException ignored) {
                    ;
                }
                //to handle preempted overload thread: avoid extra engine instantiation
                if(!ScanEngine.this.workPending.get()) {
                    synchronized (threads) {
                        ScanEngine.this.threads.remove(this.index);
                    }
                    Logger2.info(this.getName(), "Overload thread canceled, item already picked up.");
                    return;
                }
            }

            Logger2.warn(this.getName(), "Thread started");

            try {
                // If creation fails, running is cleared, so the inner loop is skipped and the
                // thread goes straight to the exit path with a null engine.
                this.engine = this.createEngine(appContext, configAtoms);
                LeakTracer.track(this.engine, "McsScanEngine");
                this.initDatabase();
            } catch (EngineException e) {
                this.running.set(false);
                Logger2.info(this.getName(), "Error creating MCS engine", e);
                // No queued command can run without an engine, so each completes as failed.
                for(ScanEngine.ScanCommand cmd; null != (cmd = ScanEngine.this.commands.poll()); ) {
                    cmd.onComplete(false);
                }
            }

            while(true) {
                while(this.running.get()) {
                    // Before each pass the engine's version string is compared with the shared
                    // one. After a refreshing command on another worker the two differ, and this
                    // worker closes and recreates its engine. A failure reading the version or
                    // recreating the engine stops the thread.
                    if(ScanEngine.this.version != null) {
                        String curVersion = null;

                        try {
                            engineVersion = engine.getVersion();
                            StringBuilder sb = new StringBuilder(engineVersion.getMCSVer());
                            sb.append(".").append(engineVersion.getXLMVer()).append(".").append(engineVersion.getSDBVer());
                            curVersion = sb.toString();
                        } catch (Exception e) {
                            this.running.set(false);
                            break;
                        }

                        String expectedVersion = ScanEngine.this.getVersionString();
                        if(!expectedVersion.equals(curVersion)) {
                            Logger2.warn(this.getName(), "Recreating MCS Engine");

                            try {
                                this.engine.close();
                                this.engine = createEngine(appContext, configAtoms);
                                LeakTracer.track(this.engine, "McsScanEngine");
                            } catch (Exception e) {
                                this.running.set(false);
                                break;
                            }
                        }
                    }

                    // This worker is about to take the pending work, so an overload thread still
                    // in its 100 ms wait will cancel itself.
                    ScanEngine.this.workPending.set(false);
                    this.infections.clear();
                    // Work is taken in this order: priority scans, commands, backlog, pending
                    // delta records, then idling.
                    this.currentItem = ScanEngine.this.scanQueue.poll();
                    if(null != this.currentItem) {
                        this.mayYield.set(false);
                        this.scanItem(this.currentItem);
                        this.mayYield.set(true);
                    } else {
                        ScanEngine.ScanCommand cmd = ScanEngine.this.commands.poll();
                        if(null != cmd) {
                            this.runCommand(cmd);
                        } else {
                            // Overload threads never take backlog items, so they serve only
                            // priority scans and commands.
                            if (this.index <= ScanEngine.this.targetThreads) {
                                this.currentItem = ScanEngine.this.backlog.poll();
                                if (null != this.currentItem) {
                                    this.yielded.set(false);
                                    this.scanItem(this.currentItem);
                                    // After a backlog scan the loop restarts at once and checks
                                    // the priority queue first.
                                    continue;
                                }
                            }
                            // Saves one queued delta record per pass, so new work is checked
                            // between saves.
                            DeltaScanManager appScan = DeltaScanManager.getInstance(appContext);
                            if(!appScan.isQueueEmpty()) {
                                appScan.processNext();
                                Logger2.debug("McsScanEngine", "saved a scanned app");
                            } else {
                                // With every queue empty, this call can ask all workers, this one
                                // included, to stop. A worker that is still running ends the wait
                                // after its first 50 ms step. A worker asked to stop sleeps
                                // through all steps, about 5 s, unless activate is called, which
                                // ends the wait and sends it back to work.
                                ScanEngine.this.adjustThreads();
                                if (this.index <= ScanEngine.this.targetThreads) {
                                    int waitSteps = ScanEngine.this.idleWaitMs / 50;
                                    for (int step = 0; step < waitSteps; ++step) {
                                        try {
                                            sleep(50L);
                                        } catch (InterruptedException ignored) {
                                            ;
                                        }
                                        if (this.running.get()) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // A slot already empty here throws instead of being removed twice. A thread
                // activated again after it left its loop goes back to work.
                synchronized (threads) {
                    if(this.running.get() && null != this.engine) {
                        continue;
                    }
                    if(ScanEngine.this.threads.get(this.index) == null) {
                        throw new IllegalStateException("Too many overload threads created!");
                    } else {
                        ScanEngine.this.threads.remove(this.index);
                    }
                }
                try {
                    // Exceptions here, including the one from a null engine after a failed
                    // creation, are ignored so the remaining cleanup still runs.
                    this.engine.close();
                } catch (Exception ignored) {
                    ;
                }

                // Remaining delta records are drained before the thread ends.
                DeltaScanManager appScan = DeltaScanManager.getInstance(appContext);
                while(!appScan.isQueueEmpty()) {
                    appScan.processNext();
                    Logger2.debug("McsScanEngine", "saved a scanned app (redressement)");
                }
                
                Logger2.warn(this.getName(), "Thread terminated");
                return;
            }
        }

        /**
         * Exceptions from prepare or execute are swallowed and only make success false.
         */
        private void runCommand(ScanEngine.ScanCommand cmd) {
            if(Logger2.isLoggable("McsScanEngine", Log.INFO)) {
                Logger2.warn(this.getName(), "command : " + cmd.getDescription());
            }
            boolean success = false;
            try {
                cmd.prepare();
                cmd.execute(this.engine);
                success = true;
            } catch(Exception e) {
            	success = false;
            }
            
            try {
                // Runs even when execute failed. A refresh copies this worker's engine version
                // into the shared version, which makes the other workers recreate their engines,
                // and clears the queued delta records. onComplete is called only after that.
                if (cmd.requiresRefresh()) {
                    ScanEngine.this.version = this.engine.getVersion();
                    ScanEngine.this.clearScannedApps();
                }
            } catch(Exception e) {
            	// Do nothing
            }

            cmd.onComplete(success);
        }
        
        /**
         * Builds an AppScanRecord for the given AppScanObject.
         *
         * @return null if the item has no location
         */
        private AppScanRecord makeRecord(AppScanObject item) {
            File apkFile;
            AppScanRecord record = null;
            String location = item.getLocation();
            if(location != null) {
                apkFile = new File(location);
                // Uses the same dotted MCS.XLM.SDB form as getVersionString, so each record
                // carries the package name, APK size, modification time and the engine version
                // that produced it.
                StringBuilder versionBuilder = new StringBuilder(engineVersion.getMCSVer());
                versionBuilder.append(".").append(engineVersion.getXLMVer()).append(".").append(engineVersion.getSDBVer());

                record = new AppScanRecord(
                        item.getPackageName(),
                        apkFile.length(),
                        apkFile.lastModified(),
                        versionBuilder.toString());
            }
            return record;
        }

        private void scanItem(ScanObject item) {
            ScanResult res = null;
            long start;
            // An item that is no longer active is not scanned, but it still gets a null result
            // reported unless the scan yielded.
            if(item.isActive()) {
                start = System.currentTimeMillis();
                ConfigAtom[] atoms = (ConfigAtom[])item.getAttribute("McsScanEngine.ConfigAtoms");
                if(item.getType() == ScanObject.LocationType.DATA) {
                    res = this.scanData(item.getData(), atoms);
                } else if(item.getType() == ScanObject.LocationType.URI) {

                    //Scanning an android application, using delta scan
                    if(item instanceof AppScanObject) {
                    	DeltaScanManager appScan = DeltaScanManager.getInstance( appContext );
                        AppScanRecord record = this.makeRecord((AppScanObject) item);
                        // On a match the stored infections and sub-item count stand in for a full
                        // scan, and the item is flagged under "DeltaAppScan.IsDeltaScan".
                        if (appScan.isScanned(record)) {
                            item.setAttribute("DeltaAppScan.IsDeltaScan", true);
                            res = new ScanResult(record.infections, null);
                            // A single progress call carries the whole stored sub-item count as
                            // its delta, so progress totals match what a full scan would report
                            // one call at a time.
                            ScanEngine.this.notifyProgress(item, item.getLocation(), record.subItems);
                            if (Logger2.isLoggable("McsScanEngine", Log.DEBUG))
                                Logger2.debug("McsScanEngine", "app already scanned. pkg:" + record.packageName + "  subitems:" + record.subItems);

                        } else {
                            //full scan
                            callback.resetCount();
                            res = this.scanPackage(item.getIdentifier(), atoms);

                            //store appscan record for subsequent delta scans
                            if( record != null ) {
                                record.infections = (null==res)?null:res.getInfections();
                                record.subItems = callback.getCount();

                                // Priority scans always store their record. Backlog scans store it
                                // only when they were not cut short by yielding, and expired items
                                // never store one.
                                if(item.isActive() && (!mayYield.get() || !yielded.get())) {
                                    appScan.enqueue(record);
                                    if (Logger2.isLoggable("McsScanEngine", Log.DEBUG))
                                        Logger2.debug("McsScanEngine", "queue scanned. pkg:" + record.packageName + "  subitems:" + record.subItems);
                                }
                            }
                        }
                    //Scanning any other file.
                    } else {
                        res = this.scanFile(item.getLocation(), atoms);
                    }
                } else if(Logger2.isLoggable("McsScanEngine", Log.ERROR)) {
                    Logger2.verbose(this.getName(), item.getDisplayName() + " : Object Type not supported.");
                }
                // start is reused here to hold the elapsed time.
                start = System.currentTimeMillis() - start;
                this.scanTimeMs += start;
                ++this.itemsScanned;
            } else if(Logger2.isLoggable("McsScanEngine", Log.INFO)) {
                Logger2.warn(this.getName(), item.getDisplayName() + " expired and ignored");
            }

            // Only a yielded backlog scan stays silent; its item is back in the backlog and is
            // reported after it is rescanned.
            if(!(mayYield.get() && yielded.get())) {
                start = System.currentTimeMillis();
                ScanEngine.this.notifyResult(item, res);
                long end = System.currentTimeMillis() - start;
                this.reportTimeMs += end;
            }

        }
        
        /**
         * All three scan helpers follow one pattern. Null input gives a null result, an
         * EngineException falls back to the infections the callback has gathered so far, and any
         * other exception gives null.
         */
        private ScanResult scanData(byte[] data, ConfigAtom[] atoms) {
            Infection[] infections = null;
            Profile[] profiles = null;
            if(data == null) {
                Logger2.verbose(this.getName(), "Invalid scan data");
                
            } else {
                try {
                    ScanOptions options = new ScanOptions(1);
                    ScanResult result = this.engine.scanData( data, atoms, this.callback, options);
                    infections = result.getInfections();
                    profiles = result.getProfiles();
                } catch( EngineException ee ) {
                    // partial results on critical error
                    infections = this.infections.toArray( new Infection[ this.infections.size() ] );
                    profiles = null;
                } catch( Exception ee ) {
                    Logger2.info(this.getName(), "Got exception while scanning data ", ee);
                }
            }

            return this.toResult(infections, profiles);
        }
        
        private ScanResult scanPackage(String packageName, ConfigAtom[] atoms) {
            Infection[] infections = null;
            Profile[] profiles = null;
            if(packageName == null) {
                Logger2.verbose(this.getName(), "Invalid scan package");
            } else {
                try {
                    ScanOptions options = new ScanOptions(1);
                    ScanResult result = this.engine.scanPackage(packageName, atoms, this.callback, options);
                    infections = result.getInfections();
                    profiles = result.getProfiles();
                } catch( EngineException ee ) {
                    // partial results on critical error
                    infections = this.infections.toArray( new Infection[ this.infections.size() ] );
                    profiles = null;
                } catch( Exception ee ) {
                    if(Logger2.isLoggable("McsScanEngine", Log.ERROR)) {
                        Logger2.info(this.getName(), "Got exception while scanning package " + packageName, ee);
                    }
                }
            }

            return this.toResult(infections, profiles);
        }
        
        private ScanResult scanFile(String fileName, ConfigAtom[] atoms) {
            Infection[] infections = null;
            Profile[] profiles = null;
            if(fileName == null) {
                Logger2.verbose(this.getName(), "Invalid scan file");
            } else {
                try {
                    ScanOptions options = new ScanOptions(1);
                    ScanResult result = this.engine.scanFile(fileName, atoms, this.callback, options);
                    infections = result.getInfections();
                    profiles = result.getProfiles();
                } catch( EngineException ee ) {
                    // partial results on critical error
                    infections = this.infections.toArray( new Infection[ this.infections.size() ] );
                    profiles = null;
                } catch (Exception ee) {
                    if(Logger2.isLoggable("McsScanEngine", Log.ERROR)) {
                        Logger2.info(this.getName(), "Got exception while scanning file " + fileName, ee);
                    }
                }
            }

            return this.toResult(infections, profiles);
        }
        
        public void release() {
        }

        /**
         * Returns null when there are no infections, even if profiles exist. Otherwise clean-type
         * entries are removed: of three infections with one clean, two remain. If all are clean,
         * the result keeps the profiles with null infections, and if none were removed the
         * original array is used as it is.
         */
        private final ScanResult toResult(Infection[] infections, Profile[] profiles) {
            if(null != infections && 0 != infections.length) {
                // Infections of type 9 are filtered out before the result is reported
                List<Infection> filtered = new ArrayList<Infection>(infections.length);
                for( Infection inf : infections ) {
                    if( inf.getType() != MCSEngineBase.MCS_VTYPE_CLEAN ) {
                        filtered.add(inf);
                    } else {
                        if( Logger2.isLoggable("McsScanEngine", Log.DEBUG) )
                            Logger2.debug("McsScanEngine", "Trimed Infection{ path = " + inf.getPath() + ", name = " + inf.getName()
                                    + ", variant = " + inf.getVariant() + ", type = " + inf.getType()
                                    + ", purpos = " + inf.getPurpose() + " }");
                    }
                }

                Infection[] fInfections = infections;
                if( filtered.size() != infections.length ) {
                    if( filtered.isEmpty() )
                        fInfections = null;
                    else
                        fInfections = filtered.toArray( new Infection[ filtered.size() ] );
                }
                return new ScanResult( fInfections, profiles );
            }else{
                return null;
            }
        }
        
        public void finalize() {
            this.release();
        }

        /**
         * The engine calls these methods on the worker thread while it scans currentItem.
         */
        class ScanCallback implements MCSEngineBase.ScanCB {
            private long scanCount = 0L;

            private ScanCallback() {
            }

            /**
             * Every detection is recorded for partial results. Returns 0 for silent-purpose or
             * clean-type detections or when the item is checked, and -1 otherwise.
             */
            public int reportDetected(Infection infection) {
                infections.add(infection);
                if((infection.getPurpose() & MCSEngineBase.MCS_PURPOSE_SILENT) !=0 || infection.getType() == MCSEngineBase.MCS_VTYPE_CLEAN || currentItem.isChecked()) {
                    return 0;
                } else {
                    return -1;
                }
            }

            /**
             * Each sub-item scanned sends one progress call with delta 1 and raises scanCount,
             * which becomes the record's subItems.
             */
            public int reportScanning(String item) {
                long start = System.currentTimeMillis();
                ScanEngine.this.notifyProgress(currentItem, item, 1L);
                long end = System.currentTimeMillis() - start;
                callbackTimeMs += end;
                this.scanCount++;
                if(!currentItem.isActive()) {
                    if(Logger2.isLoggable("McsScanEngine", Log.INFO)) {
                        Logger2.warn(getName(), currentItem.getDisplayName() + " expired and canceled");
                    }
                    // Returning -1 cancels the scan when the item expired mid-scan.
                    return -1;
                } else if(ScanEngine.this.overloadEnabled && mayYield.get() && ScanEngine.this.workPending.get()) {
                    // Only a backlog scan (mayYield true) yields. It claims the pending work,
                    // requeues its item to the backlog, marks the scan cut short (no delta record)
                    // and returns -1, so that item is reported only after it is rescanned.
                    ScanEngine.this.workPending.set(false);
                    yielded.set(true);
                    ScanEngine.this.backlog.add(currentItem);
                    if(Logger2.isLoggable("McsScanEngine", Log.WARN)) {
                        Logger2.info(getName(), currentItem.getDisplayName() + " rebuilt");
                    }
                    return -1;
                } else {
                    // After a yield every further call also returns -1; otherwise the result is 0.
                    return mayYield.get() && yielded.get()?-1:0;
                }
            }

            public int reportSWI(MCSEngineBase.SwiCtx ctx, int reason) {
                return 0;
            }

            public void reportCleanData(byte[] dataBuf) {
            }

            public void resetCount() {
                this.scanCount = 0L;
            }

            public long getCount() {
                return this.scanCount;
            }
        }
    }
}
