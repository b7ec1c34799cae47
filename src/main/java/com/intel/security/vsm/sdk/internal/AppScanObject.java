/*
 * Wraps one installed package as an APP-type scan object whose location is the package's installed
 * archive path, looked up through PackageManager on each getLocation call. No in-memory data is
 * supplied, so consumers read the location. The display name is loaded once and then cached in
 * label, falling back to the package name when the lookup fails.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppScanObject extends ScanObject {
    private final Context context;
    private final String packageName;
    private String label = null;

    public AppScanObject(Context context, String packageName) {
        super(SourceType.APP.getValue());
        // The application context is kept so this object does not hold on to a shorter-lived
        // caller context.
        this.context = context.getApplicationContext();
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public LocationType getType() {
        return LocationType.URI;
    }

    @Override
    public String getLocation() {
        String path = null;
        try {
            PackageManager mgr = context.getPackageManager();
            // An unknown package throws here and is caught below, so getLocation returns null
            // rather than failing.
            ApplicationInfo info = mgr.getApplicationInfo(packageName, 0);
            if (null != info) {
                path = info.sourceDir;
            }
        }
        catch (Exception e) {
            // ignore; return null
        }
        return path;
    }

    @Override
    public byte[] getData() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return packageName;
    }

    @Override
    public String getDisplayName() {
        // A null label means not yet loaded. After the first call, both the loaded label and the
        // package-name fallback are reused.
        if (null == label) {
            try {
                PackageManager mgr = context.getPackageManager();
                ApplicationInfo info = mgr.getApplicationInfo(packageName, 0);
                this.label = (String)info.loadLabel(mgr);
            }
            catch (Exception e) {
                this.label = packageName;
            }
        }
        return label;
    }
}
