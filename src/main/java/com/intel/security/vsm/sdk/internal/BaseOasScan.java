package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import com.intel.security.vsm.ScanObserver;
import com.intel.security.vsm.ScanStrategy;
import com.intel.security.vsm.VirusScan;

/**
 * Base on access scan realization class
 */
public abstract class BaseOasScan {
    protected ScanObserver scanObserver;
    protected ScanStrategy scanStrategy;
    protected Context context = null;
    /**
     * Subclasses set this; isEnabled reads it without any lock.
     */
    protected boolean enabled = false;
    protected VirusScan virusScan = null;

    /**
     * BaseOasScan constructor
     *
     * @param context a {@link Context} object
     * @param scan the {@link VirusScan} service used for scanning
     */
    public BaseOasScan(Context context, VirusScan scan) {
        // Holding the application context keeps a scanner from retaining a short-lived component
        // such as an Activity.
        this.context = context.getApplicationContext();
        this.virusScan = scan;
    }

    public void setScanObserver(ScanObserver observer) {
        this.scanObserver = observer;
    }

    public void setScanStrategy(ScanStrategy strategy) {
        this.scanStrategy = strategy;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
