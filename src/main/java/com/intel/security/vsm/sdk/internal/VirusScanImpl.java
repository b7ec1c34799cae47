/*
 * Serves as the virus-scan service: it builds scans from a ScanSource, starts updates, and lazily
 * creates shared properties and a real-time scanner. A scan turns the source into content
 * enumerators and gives them to a new DeviceScanner. It also adds the cloud app, file and MCS
 * scanners, plus an observer bridge when an observer is given, and sets a policy filter built from
 * the strategy. The scanner is then started with the unique, sorted enumerator names, and the
 * ScanTaskImpl wrapping it is returned. The properties object is created once under a lock and
 * holds the engine version strings written by initProperties and by UpdateTaskImpl.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.util.Log;

import com.intel.security.Properties;
import com.intel.security.vsm.RealTimeScan;
import com.intel.security.vsm.ScanObserver;
import com.intel.security.vsm.ScanStrategy;
import com.intel.security.vsm.ScanTask;
import com.intel.security.vsm.UpdateObserver;
import com.intel.security.vsm.UpdateTask;
import com.intel.security.vsm.VirusScan;
import com.intel.security.vsm.content.ScanApplication;
import com.intel.security.vsm.content.ScanApplications;
import com.intel.security.vsm.content.ScanCombination;
import com.intel.security.vsm.content.ScanInboxMultimediaMessages;
import com.intel.security.vsm.content.ScanInboxTextMessages;
import com.intel.security.vsm.content.ScanMultimediaMessage;
import com.intel.security.vsm.content.ScanMultimediaMessages;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;
import com.intel.security.vsm.content.ScanTextMessage;
import com.intel.security.vsm.content.ScanTextMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Implementation of virus scan.
 */
public class VirusScanImpl extends BaseService implements
        VirusScan, LayoutInflater.InflateCallback<Object> {

    /**
     * Package-visible so UpdateTaskImpl can rewrite the version after an update finishes.
     */
    static final String PROPERTY_KEY_DAT_VERSION =
            "com.intel.security.vsm.dat_version";

    static final String PROPERTY_KEY_MCS_VERSION =
            "com.intel.security.vsm.mcs_version";

    /**
     * Read with getInt for both the cloud app scanner and the file scanner.
     */
    private static final String KEY_CLOUD_CONNECT_TIMEOUT =
            "com.intel.security.vsm.cloud.connect.timeout";

    private static final String KEY_CLOUD_READ_TIMEOUT =
            "com.intel.security.vsm.cloud.read.timeout";

    /**
     * Used as the flags for every source not wrapped in a PrioritizedScanSource.
     */
    private final int defaultFlags = 0;

    private final int defaultOptions = 0;

    /**
     * The cloud app and file scanners get the range -10 to 10, and the MCS scanner gets their sum,
     * 0.
     */
    private final int minPriority = -10;

    private final int maxPriority = 10;

    /**
     * Application context.
     */
    private final Context context;

    /**
     * VSM config properties.
     */
    private Properties properties;

    /**
     * Real-time scanner.
     */
    private RealTimeScan realTimeScan = null;

    /**
     * Lock object for Properties.
     */
    private Object propertiesLock = new Object();

    /**
     * Lock object for RealTimeScan.
     */
    private Object realTimeLock = new Object();

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    public VirusScanImpl(Context context) {
        // Keeps the application context rather than the one passed in, so the enumerators and
        // scanners built from it do not hold on to the caller's context.
        super(context);
        this.context = context.getApplicationContext();
    }

    /**
     * Shared Init for virus scan init.
     */
    public void initProperties() {
        // Initializes the engine environment before its versions are read below. Each of the two
        // calls is given its own freshly built set of config atoms.
        ScanEngine.initEnv(context,
                McsConfigs.buildConfigAtoms(context, this));
        ScanEngine.setConfigAtoms(McsConfigs.buildConfigAtoms(context, this));
        // Called for its side effect of creating the properties field before setString uses it.
        getProperties();
        properties.setString(PROPERTY_KEY_DAT_VERSION,
                ScanEngine.getInstance().getXlmSdbVersion());
        properties.setString(PROPERTY_KEY_MCS_VERSION,
                ScanEngine.getInstance().getMcsVersion());
    }

    @Override
    public ScanTask scan(ScanSource source, ScanObserver observer) {
        // Delegates with a null strategy, which the three-argument overload replaces with
        // DefaultTechnologyStrategy.
        return scan(source, null, observer);
    }

    @Override
    public ScanTask scan(ScanSource source, ScanStrategy strategy, ScanObserver observer) {
        // A null strategy falls back to DefaultTechnologyStrategy, so the observer and policy filter always
        // get a non-null strategy.
        if (null == strategy) {
            strategy = new DefaultTechnologyStrategy();
        }
        List<ContentEnumerator> enumerators = collectEnumerators(source, defaultFlags);
        // Each scan gets its own DeviceScanner, so concurrent scans do not share enumerators,
        // scanners or listeners.
        DeviceScanner scanner = new DeviceScanner(this.context);
        for (ContentEnumerator e : enumerators) {
            if (Logger2.isLoggable("VirusScanImpl", Log.DEBUG)) {
                Logger2.debug("VirusScanImpl",
                        "register enumerator : " + e.getName());
            }
            scanner.addEnumerator(e);
        }

        // The task wraps the same scanner object that is configured below, so it refers to the
        // scan that startScan launches.
        ScanTaskImpl task = new ScanTaskImpl(scanner);

        List<Scanner> scanners = createScanners();
        for (Scanner s : scanners) {
            if (Logger2.isLoggable("VirusScanImpl", Log.DEBUG)) {
                Logger2.debug("VirusScanImpl", "register scanner : " + s.getName());
            }
            scanner.addScanner(s);
        }
        // Without an observer no listener is attached, and per-object results and completion are
        // not reported anywhere.
        if (null != observer) {
            scanner.addListener(new VirusScanObserver(scanners, observer, strategy));
        }

        List<String> serviceTypes = uniqueSortedNames(enumerators);
        if (Logger2.isLoggable("VirusScanImpl", Log.DEBUG)) {
            for (String type : serviceTypes) {
                Logger2.debug("VirusScanImpl", "scanning type : " + type);
            }
        }
        scanner.setScanPolicy(new ScanPolicyFilter(strategy));
        // The result is only logged, and the task is returned even when no scan was triggered.
        boolean ret = scanner.startScan(serviceTypes);
        if (Logger2.isLoggable("VirusScanImpl", Log.DEBUG)) {
            Logger2.debug("VirusScanImpl", "scan triggered ? " + (ret ? "yes" : "no"));
        }
        return task;
    }

    /**
     * Maps each source type to one or more enumerators and passes flags into each of them. Sources
     * are expanded recursively, and an unsupported type throws IllegalArgumentException.
     */
    private List<ContentEnumerator> collectEnumerators(ScanSource source, int flags) {
        List<ContentEnumerator> enumerators = new LinkedList<>();
        if (Logger2.isLoggable("VirusScanImpl", Log.DEBUG)) {
            Logger2.debug("VirusScanImpl", "source : " + source.toString());
        }
        if (source instanceof ScanPath) {
            // A single path becomes one ApkAwareScanQueue over that path.
            ApkAwareScanQueue pe = new ApkAwareScanQueue(this.context,
                    ((ScanPath) source).getPath());
            pe.setFlags(flags);
            enumerators.add(pe);
        } else if (source instanceof ScanApplication) {
            ApplicationEnumerator ae = new ApplicationEnumerator(this.context,
                    ((ScanApplication) source).getPackageName());
            ae.setScanFlags(flags);
            enumerators.add(ae);
        } else if (source instanceof ScanApplications) {
            // All applications are enumerated, restricted to downloaded ones when the source asks
            // for that.
            ApplicationEnumerator ae = new ApplicationEnumerator(this.context,
                    ((ScanApplications) source).isDownloadedOnly());
            ae.setScanFlags(flags);
            enumerators.add(ae);
        } else if (source instanceof ScanCombination) {
            // Paths and package names from a combination are merged into one ApkAwareScanQueue and
            // one ApplicationEnumerator. Other members are expanded recursively with the same
            // flags. For example, two paths, one package and a ScanTextMessages source give three
            // enumerators.
            Collection<ScanSource> sources = ((ScanCombination) source).getSources();
            List<String> pathNames = new LinkedList<>();
            List<String> packageNames = new LinkedList<>();
            for (ScanSource s : sources) {
                if (s instanceof ScanPath) {
                    pathNames.add(((ScanPath) s).getPath());
                } else if (s instanceof ScanApplication) {
                    packageNames.add(((ScanApplication) s).getPackageName());
                } else {
                    // Recursion lets nested combinations and message sources inside a combination
                    // each add their own enumerators.
                    enumerators.addAll(collectEnumerators(s, flags));
                }
            }
            if (!pathNames.isEmpty()) {
                ApkAwareScanQueue pe = new ApkAwareScanQueue(this.context, pathNames);
                pe.setFlags(flags);
                enumerators.add(pe);
            }
            if (!packageNames.isEmpty()) {
                ApplicationEnumerator ae = new ApplicationEnumerator(this.context, packageNames);
                ae.setScanFlags(flags);
                enumerators.add(ae);
            }
        } else if (source instanceof ScanTextMessage) {
            // The message id is turned into a one-element string list, with no type list.
            List<String> ids = new LinkedList<String>();
            ids.add(String.valueOf(((ScanTextMessage) source).getMsgId()));
            MessageEnumerator smsMessageEnumerator = new SmsMessageEnumerator(this.context,
                    null,
                    ids);
            smsMessageEnumerator.setPriority(flags);
            enumerators.add(smsMessageEnumerator);
        } else if (source instanceof ScanInboxTextMessages) {
            List<Integer> types = new LinkedList<Integer>();
            // The type list holds only 1 and no id list is given.
            types.add(Integer.valueOf(1));
            MessageEnumerator smsMessageEnumerator = new SmsMessageEnumerator(this.context,
                    types,
                    null);
            smsMessageEnumerator.setPriority(flags);
            enumerators.add(smsMessageEnumerator);
        } else if (source instanceof ScanTextMessages) {
            // The no-argument constructor is used for all text messages.
            MessageEnumerator smsMessageEnumerator = new SmsMessageEnumerator(this.context);
            smsMessageEnumerator.setPriority(flags);
            enumerators.add(smsMessageEnumerator);
        } else if (source instanceof ScanMultimediaMessage) {
            List<String> ids = new LinkedList<String>();
            ids.add(String.valueOf(((ScanMultimediaMessage) source).getMsgId()));
            MessageEnumerator mmsMessageEnumerator = new MmsMessageEnumerator(this.context,
                    null,
                    ids);
            mmsMessageEnumerator.setPriority(flags);
            enumerators.add(mmsMessageEnumerator);
        } else if (source instanceof ScanInboxMultimediaMessages) {
            List<Integer> types = new LinkedList<Integer>();
            types.add(Integer.valueOf(1));
            MessageEnumerator mmsMessageEnumerator = new MmsMessageEnumerator(this.context,
                    types,
                    null);
            mmsMessageEnumerator.setPriority(flags);
            enumerators.add(mmsMessageEnumerator);
        } else if (source instanceof ScanMultimediaMessages) {
            MessageEnumerator mmsMessageEnumerator = new MmsMessageEnumerator(this.context);
            mmsMessageEnumerator.setPriority(flags);
            enumerators.add(mmsMessageEnumerator);
        } else if (source instanceof ScanMessageIds) {
            // Building the enumerator is delegated to createMessageEnumerator, which picks the
            // constructor from the ids or the limit.
            MessageEnumerator messageEnumerator = createMessageEnumerator(this.context,
                    (ScanMessageIds) source);
            messageEnumerator.setPriority(flags);
            enumerators.add(messageEnumerator);
        } else if (source instanceof PrioritizedScanSource) {
            // The wrapper's priority replaces the incoming flags for the wrapped source. For
            // example, priority 5 around a ScanPath reaches its ApkAwareScanQueue as flags 5.
            int priority = ((PrioritizedScanSource) source).priority;
            enumerators.addAll(
                    collectEnumerators(((PrioritizedScanSource) source).source, priority));
        } else {
            // Also reached for ScanSource subclasses not listed above.
            throw new IllegalArgumentException("Not supported type " + source.getClass());
        }
        return enumerators;
    }

    /**
     * SmsMessageIds builds an SMS enumerator and MmsMessageIds an MMS one. A non-empty id list wins
     * over the limit, and a limit of -1 means no limit. Any other ScanMessageIds type yields null.
     */
    private MessageEnumerator createMessageEnumerator(Context context, ScanMessageIds coll) {
        MessageEnumerator messageEnumerator = null;
        List<Integer> ids = coll.getIds();
        int idLimit = coll.getMaxId();

        if (coll instanceof SmsMessageIds) {
            if (ids != null && !ids.isEmpty()) {
                messageEnumerator = new SmsMessageEnumerator(context,
                        null,
                        idsToStrings(ids));
            } else if (idLimit != -1) {
                messageEnumerator = new SmsMessageEnumerator(context, idLimit);
            } else {
                messageEnumerator = new SmsMessageEnumerator(context);
            }
        } else if (coll instanceof MmsMessageIds) {
            if (ids != null && !ids.isEmpty()) {
                messageEnumerator = new MmsMessageEnumerator(context,
                        null,
                        idsToStrings(ids));
            } else if (idLimit != -1) {
                messageEnumerator = new MmsMessageEnumerator(context, idLimit);
            } else {
                messageEnumerator = new MmsMessageEnumerator(context);
            }
        }
        return messageEnumerator;
    }

    /**
     * Keeps the iteration order, so [12, 7] becomes ["12", "7"].
     */
    private List<String> idsToStrings(Collection<Integer> ids) {
        List<String> stringIds = new ArrayList<String>(ids.size());
        for (Integer i : ids) {
            stringIds.add(i.toString());
        }
        return stringIds;
    }

    /**
     * The LinkedHashSet drops null names and duplicates. Two application enumerators from one
     * combination and a separate ScanApplications source therefore start the scan for their shared
     * name once.
     */
    private List<String> uniqueSortedNames(List<ContentEnumerator> enumerators) {
        Set<String> names = new LinkedHashSet<String>();
        for (ContentEnumerator e : enumerators) {
            String name = e.getName();
            if (null != name) {
                names.add(name);
            }
        }

        // Arrays.asList gives a fixed-size list backed by the array, which sorts in place.
        List<String> sortedNames = Arrays.asList(names.toArray(new String[names.size()]));

        // The application source type is sorted first, the rest alphabetically.
        Collections.sort(sortedNames, new Comparator() {
            // Puts the APP name before any other name and compares the rest with String.compareTo.
            // For example, names B, APP and A sort to APP, A, B.
            public int compareNames(String name1, String name2) {
                String appServiceName = SourceType.APP.getValue();
                if (appServiceName.equals(name1) && !appServiceName.equals(name2)) {
                    return -1;
                }
                if (!appServiceName.equals(name1) && appServiceName.equals(name2)) {
                    return 1;
                }
                if (appServiceName.equals(name1) && appServiceName.equals(name2)) {
                    return 0;
                }
                return name1.compareTo(name2);
            }

            @Override
            public int compare(Object o1, Object o2) {
                // The raw Comparator receives Objects, and the list holds only Strings, so the
                // casts hold.
                return compareNames((String) o1, (String) o2);
            }
        });
        return sortedNames;
    }

    /**
     * Reads the properties field after getProperties has created it, so a scan needs no earlier
     * getProperties or initProperties. Scanners are added in the order cloud app, file, MCS.
     */
    private List<Scanner> createScanners() {
        getProperties();
        List<Scanner> scanners = new ArrayList<Scanner>();
        // The cloud app and file scanners are set up the same way: a poll interval of 240, the -10
        // to 10 priority range, and both timeouts from the properties.
        CloudAppScanner cloudAppScanner = new CloudAppScanner(context, this, maxPriority,
                minPriority);

        cloudAppScanner.setPollInterval(240);
        cloudAppScanner.setConnectTimeout(properties.getInt(KEY_CLOUD_CONNECT_TIMEOUT));
        cloudAppScanner.setReadTimeout(properties.getInt(KEY_CLOUD_READ_TIMEOUT));

        scanners.add(cloudAppScanner);

        FileScanner fileScanner = new FileScanner(context, this, maxPriority,
                minPriority);
        fileScanner.setPollInterval(240);
        fileScanner.setConnectTimeout(properties.getInt(KEY_CLOUD_CONNECT_TIMEOUT));
        fileScanner.setReadTimeout(properties.getInt(KEY_CLOUD_READ_TIMEOUT));
        scanners.add(fileScanner);

        // The MCS scanner gets defaultOptions and priority 0 (-10 + 10), and no timeouts.
        scanners.add(new McsScanner(defaultOptions, minPriority + maxPriority));
        return scanners;
    }

    @Override
    public String getName() {
        // This is the same name that getProperties passes to ConfigProperties.
        return "isec.virus.scan";
    }

    @Override
    public UpdateTask update(UpdateObserver observer) {
        // Each call makes a new task and starts it before returning it, so the caller can cancel
        // or poll it at once.
        UpdateTaskImpl task = new UpdateTaskImpl(this, observer);
        task.start();
        return task;
    }

    @Override
    public Properties getProperties() {
        // Creation happens under the lock, so concurrent first calls share one ConfigProperties
        // instance.
        synchronized (propertiesLock) {
            if (null == properties) {
                properties = new ConfigProperties(context, "isec.virus.scan");
            }
            return properties;
        }
    }

    @Override
    public void finishInflate() {
    }

    @Override
    public RealTimeScan getRealTimeScan() {
        // The real-time scanner is created once, under its lock, and its saved state is restored
        // from this service when it is first made.
        synchronized (realTimeLock) {
            if (null == realTimeScan) {
                realTimeScan = new RealTimeScanImpl(context);
                ((RealTimeScanImpl) realTimeScan).restoreState(this);
            }
        }
        return realTimeScan;
    }

    @Override
    public void addChild(Object child) {

    }
}
