/*
 * Scans an application when the system reports it installed, changed or replaced. The class acts
 * as a ReceiverRegistry receiver; onReceive strips the package: prefix from the intent data and
 * submits a ScanApplication wrapped with priority 200. enable() and disable() flip the enabled
 * flag under the instance lock and write the app-scan property on every call. RealTimeScanImpl
 * reads that property to restore state and checks the flag before registering the receiver.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.security.vsm.VirusScan;
import com.intel.security.vsm.content.ScanApplication;

public class PackageOasScan extends BaseOasScan implements ReceiverRegistry.Receiver {
    private static final String OAS_PACKAGE_TAG = "OasApplicationScan";

    public PackageOasScan(Context context, VirusScan scan) {
        super(context, scan);
    }
    
    public void enable() {
        synchronized (this) {
            if (!enabled) {
                enabled = true;
                Logger2.debug(OAS_PACKAGE_TAG, "enable Package oas scan");
            }
            // Written on every call, even when the scanner was already enabled.
            virusScan.getProperties().setBoolean("com.intel.security.real.time.scan.app", true);
        }
    }

    public void disable() {
        synchronized (this) {
            if (enabled) {
                enabled = false;
                Logger2.debug(OAS_PACKAGE_TAG, "disable package oas scan");
            }
            virusScan.getProperties().setBoolean("com.intel.security.real.time.scan.app", false);
        }
    }

    public void stop() {
        disable();
    }

    private void scanPackage(final String packageName) {
        virusScan.scan(new PrioritizedScanSource(200, new ScanApplication(packageName)),
            scanStrategy, scanObserver);
    }

    /**
     * Returns null for null or empty input; otherwise drops a leading package: prefix, e.g.
     * package:a.b becomes a.b, and leaves other strings unchanged.
     */
    private static String extractPackageName(String packageNameStr) {
        if (TextUtils.isEmpty(packageNameStr)) {
            return null;
        }
        if (packageNameStr.startsWith("package:")) {
            packageNameStr = packageNameStr.substring("package:".length());
        }
        return packageNameStr;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) {
            return;
        }
        String action = intent.getAction();
        String packageName = extractPackageName(intent.getDataString());
        // Intents without a package in their data, or without an action, are ignored.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(action)) {
            return;
        } else {
            if (Logger2.isLoggable(OAS_PACKAGE_TAG, Log.DEBUG)) {
                Logger2.debug(OAS_PACKAGE_TAG, "packageName  " + packageName + " action: " + action);
            }
        }

        // Any other action, including removal, is ignored.
        if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action
                .equals(Intent.ACTION_PACKAGE_CHANGED) || action
                .equals(Intent.ACTION_PACKAGE_REPLACED)) {
            scanPackage(packageName);
        }
    }
}
