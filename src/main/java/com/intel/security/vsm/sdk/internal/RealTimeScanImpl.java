/*
 * Public entry point that turns each real-time scan type on or off and routes observers and the
 * scan strategy to the matching scanner. enable() creates scanners lazily with the VirusScan
 * service from SecurityContext, and disable() drops them, so a later enable builds a fresh
 * instance with fresh baselines. restoreState re-enables each type whose persisted property is
 * true, then installs a strategy that picks a scan technology for each source. The observer and
 * strategy setters reach only scanners that exist and report enabled at the time of the call.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import com.intel.security.SecurityContext;
import com.intel.security.vsm.RealTimeScan;
import com.intel.security.vsm.ScanObserver;
import com.intel.security.vsm.ScanStrategy;
import com.intel.security.vsm.VirusScan;
import com.intel.security.vsm.content.ScanApplication;
import com.intel.security.vsm.content.ScanMessageBase;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;

public class RealTimeScanImpl implements RealTimeScan {
    private final Context context;

    private FileOasScan fileScan;    
    private MessageOasScan messageScan;
    private PackageOasScan packageScan;

    public RealTimeScanImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    public void restoreState(final VirusScan virusScan) {
        // These are the properties each scanner writes when it is enabled or disabled.
        if (virusScan.getProperties().getBoolean("com.intel.security.real.time.scan.file")) {
            enable(REAL_TIME_SCAN_FILE);
            Logger2.debug("RealTimeScanImpl", "Real time scan file enabled");
        }
        
        if (virusScan.getProperties().getBoolean("com.intel.security.real.time.scan.message")) {
            enable(REAL_TIME_SCAN_MESSAGE);
            Logger2.debug("RealTimeScanImpl", "Real time scan message enabled");
        }
        
        if (virusScan.getProperties().getBoolean("com.intel.security.real.time.scan.app")) {
            enable(REAL_TIME_SCAN_PACKAGE);
            Logger2.debug("RealTimeScanImpl", "Real time scan application enabled");
        }

        // Installed after the enable calls because setScanStrategy reaches only scanners that are
        // enabled at this point.
        setScanStrategy(new ScanStrategy() {
            @Override
            public int getTechnology(ScanSource src) {
                if (null != src) {
                    // Unwraps the priority wrapper so the inner source's type decides, e.g. a
                    // PrioritizedScanSource holding a ScanPath gets TECHNOLOGY_SIGNATURES.
                    if (src instanceof PrioritizedScanSource) {
                        PrioritizedScanSource pss = (PrioritizedScanSource) src;
                        src = pss.source;
                    }
                    if (src instanceof ScanPath) {
                        return TECHNOLOGY_SIGNATURES;
                    }
                    if (src instanceof ScanApplication) {
                        return TECHNOLOGY_ALL;
                    }
                    if (src instanceof ScanMessageBase) {
                        return TECHNOLOGY_SIGNATURES;
                    }
                }
                // Null and unrecognised sources get TECHNOLOGY_NONE.
                return TECHNOLOGY_NONE;
            }
        });
    }

    @Override
    public boolean isEnabled(final String type) {
        // False when the scanner was never created or has been disabled; an unknown type throws
        // IllegalArgumentException.
        if (REAL_TIME_SCAN_FILE.equals(type)) {
            return fileScan != null && fileScan.isEnabled();
        }

        if (REAL_TIME_SCAN_MESSAGE.equals(type)) {
            return messageScan != null && messageScan.isEnabled();
        }

        if (REAL_TIME_SCAN_PACKAGE.equals(type)) {
            return packageScan != null && packageScan.isEnabled();
        }

        throw new IllegalArgumentException("Error type: " + type);
    }

    @Override
    public void enable(final String type) {
        // Throws before any scanner is created when the SDK is not initialized.
        if (!SecurityContext.isInitialized(context)) {
            throw new IllegalStateException("SDK is not initialized yet!");
        }
        VirusScan virusScan = (VirusScan) SecurityContext.getService(context,
                SecurityContext.VIRUS_SCAN);

        if (REAL_TIME_SCAN_FILE.equals(type)) {
            if (null == fileScan) {
                fileScan = new FileOasScan(context, virusScan);
            }
            // Enabling again reuses the existing instance, which keeps scanning on.
            fileScan.enable();
        } else if (REAL_TIME_SCAN_MESSAGE.equals(type)) {
            if (messageScan == null) {
                messageScan = new MessageOasScan(context, virusScan);
            }
            messageScan.enable();
        } else if (REAL_TIME_SCAN_PACKAGE.equals(type)) {
            if (packageScan == null) {
                packageScan = new PackageOasScan(context, virusScan);
            }
            packageScan.enable();
            // The receiver is registered only when enabling succeeded; disable() unregisters it
            // before stopping.
            if (packageScan.isEnabled()) {
                ReceiverRegistry.getInstance(context);
                ReceiverRegistry.register(packageScan);
            }
        } else {
            throw new IllegalArgumentException("Error type : " + type);
        }
       
    }

    @Override
    public void disable(final String type) {
        if (REAL_TIME_SCAN_FILE.equals(type)) {
            if (null != fileScan) {
                fileScan.stop();
                // Dropping the instance also drops its observer and strategy, so both must be set
                // again after the next enable.
                fileScan = null;
            }
        } else if (REAL_TIME_SCAN_MESSAGE.equals(type)) {
            if (messageScan != null) {
                messageScan.stop();
                messageScan = null;
            }
        } else if (REAL_TIME_SCAN_PACKAGE.equals(type)) {
            if (packageScan != null) {
                ReceiverRegistry.getInstance(context);
                ReceiverRegistry.unregister(packageScan);
                packageScan.stop();
                packageScan = null;
            }
        } else {
            throw new IllegalArgumentException("Error type: " + type);
        }

    }

    /**
     * A scanner that is absent or not enabled, for example a file scanner without storage
     * permission, ignores the observer without error.
     */
    @Override
    public void setScanObserver(final String type, final ScanObserver observer) {
        if (REAL_TIME_SCAN_FILE.equals(type)) {
            if (null != fileScan) {
                if (true == fileScan.isEnabled()) {
                    fileScan.setScanObserver(observer);
                }
            }
        } else if (REAL_TIME_SCAN_MESSAGE.equals(type)) {
            if (messageScan != null) {
                if (true == messageScan.isEnabled()) {
                    messageScan.setScanObserver(observer);
                }
            }
        } else if (REAL_TIME_SCAN_PACKAGE.equals(type)) {
            if (packageScan != null) {
                if (true == packageScan.isEnabled()) {
                    packageScan.setScanObserver(observer);
                }
            }
        } else {
            throw new IllegalArgumentException("Error type: " + type);
        }
    }

    /**
     * Applies only to the enabled scanners present now; a scanner created by a later enable has no
     * strategy until this is called again.
     */
    @Override
    public void setScanStrategy(final ScanStrategy strategy) {
        if (null != fileScan) {
            if (true == fileScan.isEnabled()) {
                fileScan.setScanStrategy(strategy);
            }
        }
        if (messageScan != null) {
            if (true == messageScan.isEnabled()) {
                messageScan.setScanStrategy(strategy);
            }
        }
        if (packageScan != null) {
            if (true == packageScan.isEnabled()) {
                packageScan.setScanStrategy(strategy);
            }
        }
    }
}
