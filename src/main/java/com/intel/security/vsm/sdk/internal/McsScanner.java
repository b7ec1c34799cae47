/*
 * Adapts the shared ScanEngine to the Scanner interface. scan() records the item as pending,
 * attaches this scanner's listener and per-item config atoms as item attributes, and enqueues it
 * on the engine. The engine reports back through the anonymous listener: onResult drops the item
 * from the pending set and its attributes, turns non-silent infections into ThreatInfo through
 * toThreat, and passes the resulting Detection to notifyResult and then to the callback. A second
 * pass, notifyDetections, builds a ScanPlan from the same result and stores it on the item.
 * cancel() deactivates whatever is still pending; every access to the pending set locks on it,
 * because scan calls and engine callbacks share it.
 */
package com.intel.security.vsm.sdk.internal;

import android.text.TextUtils;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.Profile;
import com.intel.security.vsm.sdk.internal.EntryList.EntryId;
import com.intel.security.vsm.sdk.internal.ThreatInfo.ThreatType;
import com.zenrivio.engine.ScanResult;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class McsScanner implements Scanner {
    /**
     * Obtained once from ScanEngine.getInstance(); when it is null, scan() reports an error
     * instead of enqueueing, and cancel() does nothing.
     */
    private final ScanEngine engine;
    private final int cost;
    private final int order;
    /**
     * Holds items that were enqueued but not yet reported by onResult. As a HashSet it relies on
     * ScanObject equality, and it doubles as the lock for every access.
     */
    private final Set<ScanObject> pendingItems = new HashSet<ScanObject>();
    private final List<String> supportedTypes = new LinkedList<String>();
    /**
     * May stay null; results still reach notifyResult, but no callback runs.
     */
    protected ScanCallback listener = null;
    /**
     * Read only in applyConfig: when false, the archive and compressed flags are removed from the
     * VD mask for non-app items.
     */
    private boolean applyAppFilter = true;
    /**
     * When true, app items also get the clean purpose flag.
     */
    private boolean scanAllowed = true;
    /**
     * When true, the silent purpose flag is added to every item's scan purpose.
     */
    private boolean debugFlag = false;

    private final ScanEngine.ScanListener scanListener = new ScanEngine.ScanListener() {
        @Override
        public void onProgress(ScanObject item, String chunk, long size) {
            if (null != listener) {
                listener.onScanDone(McsScanner.this, item, chunk, size);
            }
        }

        // Unlike onResult, this uses every infection, silent ones included, so the stored plan can
        // hold threats that the reported Detection left out.
        private void notifyDetections(ScanObject item, ScanResult result) {
            Detection detection = null;

            Infection[] infections = null;
            if (null != result) {
                infections = result.getInfections();
            }

            if (null != infections && infections.length > 0) {
                ThreatInfo[] threats = new ThreatInfo[infections.length];
                for (int i = 0; i < infections.length; i++) {
                    threats[i] = toThreat(item, infections[i]);
                }

                // Stays null when there are no infections, and ScanPlan.create then receives a
                // null detection.
                detection = Detection.create(item, threats, getCost());
            }

            if (null != listener) {
                EntryList[] entryLists = null;

                Profile[] profiles = null;
                if (null != result) {
                    profiles = result.getProfiles();
                }

                // Each profile becomes one EntryList of its signature record ids, in order.
                // entryLists stays null when the result has no profiles.
                if (null != profiles && profiles.length > 0) {
                    entryLists = new EntryList[profiles.length];
                    for (int i = 0; i < profiles.length; i++) {
                        Profile.SignatureProfile[] sigs = profiles[i].getSignatureProfiles();
                        EntryId[] ids = new EntryId[sigs.length];
                        for (int x = 0; x < sigs.length; x++) {
                            ids[x] = EntryId.fromId(sigs[x].getRecordId());
                        }

                        entryLists[i] = EntryList.wrap(ids);
                    }
                }

                ScanPlan plan = ScanPlan.create(detection, entryLists);
                // The plan is stored and onScanStart is fired only when its root carries at least
                // one threat. putIfAbsent keeps any plan already on the item.
                if (null != plan && null != plan.getRoot() && null != plan.getRoot().getThreats() &&
                    plan.getRoot().getThreats().length > 0) {
                    item.putIfAbsent("McsObjectScanner.Detected.Obj", plan);
                    listener.onScanStart(McsScanner.this, item);
                }
            }

        }

        @Override
        public void onResult(ScanObject item, ScanResult result) {
            synchronized (pendingItems) {
                // Removed first, so a cancel() running during this callback no longer deactivates
                // the item.
                pendingItems.remove(item);
            }

            // applyConfig uses putIfAbsent, so clearing these attributes lets a later scan of the
            // same item attach fresh values.
            item.removeAttribute("McsScanEngine.ConfigAtoms");
            item.removeAttribute("McsScanEngine.ScanCB");

            Detection detection = null;

            Infection[] infections = null;
            if (null != result) {
                infections = result.getInfections();
            }

            if (null != infections && infections.length > 0) {
                // Only infections without purpose bit 1 count as threats
                int threatCount = 0;
                for (Infection infection : infections) {
                    if ((infection.getPurpose() & MCSEngineBase.MCS_PURPOSE_SILENT) == 0) {
                        threatCount++;
                    }
                }

                if (0 != threatCount) {
                    // Second pass fills an array sized by the first pass, so threatIndex ends equal
                    // to threatCount. For example, purposes 0, 1, 2 give 0&1=0, 1&1=1 and 2&1=0,
                    // so two threats.
                    ThreatInfo[] threats = new ThreatInfo[threatCount];
                    int threatIndex = 0;
                    for (int i = 0; i < infections.length; i++) {
                        if ((infections[i].getPurpose() & MCSEngineBase.MCS_PURPOSE_SILENT) == 0) {
                            threats[threatIndex++] = toThreat(item, infections[i]);
                        }
                    }

                    detection = Detection.create(item, threats, getCost());
                }
            }

            // The subclass hook runs before the callback and gets the same detection, which is
            // null when nothing non-silent was found.
            notifyResult(item, detection);

            if (null != listener) {
                // The true flag marks a completed scan; the path in scan() where the engine is
                // missing passes false.
                listener.onScanResult(McsScanner.this, item, detection, true);
            }

            // Runs after onScanResult, so any onScanStart raised from the plan follows the result.
            notifyDetections(item, result);
        }
    };

    public McsScanner(int cost, int order) {
        this.cost = cost;
        this.order = order;
        // Every SourceType value is accepted as a supported type.
        supportedTypes.addAll(SourceType.getValues());
        engine = ScanEngine.getInstance();
    }

    /**
     * Attaches the callback and the config atoms as item attributes; putIfAbsent leaves any values
     * already present.
     */
    private void applyConfig(ScanObject item) {
        item.putIfAbsent("McsScanEngine.ScanCB", scanListener);

        // -1L has every bit set, so the VD mask enables all flags unless the step below clears
        // some.
        long options = -1L;

        // Clear the low three module bits for non-app items when the filter is off
        if (!applyAppFilter && !item.getScanType().equals(SourceType.APP.getValue())) {
            options &= ~(MCSEngineBase.MCS_VDMF_ARCHIVE | MCSEngineBase.MCS_VDMF_COMPRESSED | MCSEngineBase.MCS_VDMF_MAYBE_COMPRESSED);
        }

        // For example, an app item with scanAllowed true and debugFlag false gets SCAN|CLEAN,
        // while a non-app item gets SCAN alone.
        int srcOptions = MCSEngineBase.MCS_PURPOSE_SCAN;
        if (scanAllowed && item.getScanType().equals(SourceType.APP.getValue())) {
            srcOptions |= MCSEngineBase.MCS_PURPOSE_CLEAN;
        }

        if (debugFlag) {
            srcOptions |= MCSEngineBase.MCS_PURPOSE_SILENT;
        }

        // Per-item engine configuration as (option id, value) pairs
        ConfigAtom[] configAtoms = new ConfigAtom[5];
        configAtoms[0] = new ConfigAtom(MCSEngineBase.SCANPURPOSE, srcOptions);
        configAtoms[1] = new ConfigAtom(MCSEngineBase.SCAN_ACTION, MCSEngineBase.MCS_SA_SCANONLY);
        configAtoms[2] = new ConfigAtom(MCSEngineBase.DATA_TYPE, MCSEngineBase.MCS_DTYPE_UNKNOWN);
        configAtoms[3] = new ConfigAtom(MCSEngineBase.SCAN_VDMASK, options);
        configAtoms[4] = new ConfigAtom(MCSEngineBase.MAX_DEC_NESTING, 10);
        item.putIfAbsent("McsScanEngine.ConfigAtoms", configAtoms);
    }

    protected void notifyResult(ScanObject item, Detection detection) {
        // Hook for subclasses
    }

    @Override
    public void prepare() {
    }

    @Override
    public void finish() {
    }

    @Override
    public List<String> getTypes() {
        return supportedTypes;
    }

    @Override
    public void scan(ScanObject item) {
        // Without an engine, the item is never added to pending; the callback gets an error and
        // then a result with a null detection and false.
        if (null != engine) {
            synchronized (pendingItems) {
                pendingItems.add(item);
            }
            applyConfig(item);//apply scanner level cfgs
            engine.enqueue(item);
        } else if (null != listener) {
            listener.onScanError(this, item, getName() + " : MCS Engine not ready.");

            listener.onScanResult(this, item, null, false);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void cancel() {
        if (null != engine) {
            synchronized (pendingItems) {
                // Only items still pending are deactivated; onResult has already removed those it
                // reported.
                for (ScanObject item : pendingItems) {
                    item.deactivate();
                }
                pendingItems.clear();
            }
        }

    }

    @Override
    public String getName() {
        return "MCS-based Scanner";
    }

    @Override
    public int getCost() {
        // The cost is attached to every Detection and ThreatInfo this
        // scanner creates.
        return cost;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public boolean isReference() {
        return false;
    }

    @Override
    public boolean isTracked() {
        return true;
    }

    @Override
    public int getSeconds() {
        return 60;
    }

    @Override
    public void setCallback(ScanCallback callback) {
        listener = callback;
    }

    /**
     * Maps the engine's infection type to a ThreatType. Malware and trojan are refined to
     * Ransomware, and PUP to spyware (checked first) or adware, when the infection name has the
     * matching prefix; unknown types fall back to Malware. Returns null when obj or infection is
     * null.
     */
    public ThreatInfo toThreat(ScanObject obj, com.zenrivio.engine.Infection infection) {
        if (null != obj && null != infection) {
            ThreatType subType;
            switch (infection.getType()) {
                case MCSEngineBase.MCS_VTYPE_MALWARE:
                    if (matchesInfectionType(ThreatType.Ransomware, infection)) {
                        subType = ThreatType.Ransomware;
                        break;
                    }
                    subType = ThreatType.Malware;
                    break;
                case MCSEngineBase.MCS_VTYPE_SPAM:
                    subType = ThreatType.Spam;
                    break;
                case MCSEngineBase.MCS_VTYPE_PUP:
                    if (matchesInfectionType(ThreatType.PUP_SPYWARE, infection)) {
                        subType = ThreatType.PUP_SPYWARE;
                        break;
                    }

                    if (matchesInfectionType(ThreatType.PUP_ADWARE, infection)) {
                        subType = ThreatType.PUP_ADWARE;
                        break;
                    }

                    subType = ThreatType.PUP;
                    break;
                case MCSEngineBase.MCS_VTYPE_PHISHING:
                    subType = ThreatType.Phishing;
                    break;
                case MCSEngineBase.MCS_VTYPE_VIRUS:
                    subType = ThreatType.Virus;
                    break;
                case MCSEngineBase.MCS_VTYPE_TROJAN:
                    if (matchesInfectionType(ThreatType.Ransomware, infection)) {
                        subType = ThreatType.Ransomware;
                        break;
                    }
                    subType = ThreatType.Trojan;
                    break;
                case MCSEngineBase.MCS_VTYPE_EXPLOIT:
                    subType = ThreatType.Exploit;
                    break;
                case MCSEngineBase.MCS_VTYPE_SUSPICIOUS:
                    subType = ThreatType.Suspicious;
                    break;
                case MCSEngineBase.MCS_VTYPE_RANSOMWARE:
                    subType = ThreatType.Ransomware;
                    break;
                case MCSEngineBase.MCS_VTYPE_PUP_ADWARE:
                    subType = ThreatType.PUP_ADWARE;
                    break;
                case MCSEngineBase.MCS_VTYPE_PUP_SPYWARE:
                    subType = ThreatType.PUP_SPYWARE;
            	break;
                default:
                    subType = ThreatType.Malware;
            }
            // The threat carries this scanner's cost together with the item's scan type,
            // identifier and display name.
            return ThreatInfo.create(obj.getScanType(), obj.getIdentifier(), subType, infection.getName(), infection.getVariant(), infection.getPath(), getCost(), obj.getDisplayName());
        }

        return null;
    }

    /**
     * Case-insensitive prefix test. A label "Foo" gives the prefix "android/foo.", so
     * "Android/Foo.A" matches and "Android/FooBar" does not. Returns false for a null infection or
     * an empty name.
     */
    public static boolean matchesInfectionType(ThreatType type, com.zenrivio.engine.Infection infection) {
        if (null != infection) {
            String pattern = "Android/%s.";
            String symbolic = infection.getName();
            if (!TextUtils.isEmpty(symbolic)) {
                return symbolic.toLowerCase().startsWith(String.format(pattern.toLowerCase(), type.getLabel().toLowerCase()));
            }
        }

        return false;
    }
}
