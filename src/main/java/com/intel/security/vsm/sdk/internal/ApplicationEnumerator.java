/*
 * Enumerates installed packages as AppScanObjects, for one package, a caller-supplied list or
 * every installed application. The package list is built lazily on the first hasNext, next or
 * rewind call, and one iterator over it is shared by those methods. Each returned object is
 * stamped with a fraction of the list done and with the caller's scan flags as priority.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

public class ApplicationEnumerator implements ContentEnumerator {
    protected final Context context;
    private final boolean skipSystem;
    private final String singlePackage;

    /**
     * Stays null until loadPackages runs, and the null check in hasNext, next and rewind triggers
     * that load.
     */
    private List<String> packages = null;
    private Iterator<String> iterator = null;

    private boolean fromList = false;
    private List<String> packageList = null;
    private int total;
    private int index = 0;
    private float progress = 1;

    private int scanFlags;

    public ApplicationEnumerator(Context context, boolean skipSystem) {
        this.context = context.getApplicationContext();
        this.skipSystem = skipSystem;
        this.singlePackage = null;
        LeakTracer.track(this, "ApplicationEnumerator");
    }

    public ApplicationEnumerator(Context context, String packageName) {
        this.context = context.getApplicationContext();
        this.singlePackage = packageName;
        this.skipSystem = false;
        LeakTracer.track(this, "ApplicationEnumerator");
    }

    public ApplicationEnumerator(Context context, List<String> list) {
        this.context = context.getApplicationContext();
        this.singlePackage = null;
        this.skipSystem = false;
        this.fromList = true;
        this.packageList = list;
    }

    protected final Context getContext() {
        return this.context;
    }

    private void loadPackages() {
        this.packages = listPackages();
        this.iterator = this.packages.iterator();
        this.total = this.packages.size();
    }
    /**
     * A single package takes precedence over a list, which takes precedence over a full
     * PackageManager query. A failed query leaves the result empty.
     */
    private List<String> listPackages() {
        List<String> names = new LinkedList<>();
        if (this.singlePackage != null) {
            // only want the specified package
            names.add(this.singlePackage);
            return names;
        }
        if (fromList) {
            // scanning from package list, and scan all in list
            names.addAll(this.packageList);
            return names;
        }
        List<ApplicationInfo> packages = null;
        PackageManager pm = getContext().getPackageManager();
        if (null != pm) {
            try {
                packages = pm.getInstalledApplications(0);
            } catch (Exception e) {
                // ignore
            }
        }

        if (null != packages) {
            for (ApplicationInfo app : packages) {
                // When skipSystem is set, both built-in and updated system apps are dropped;
                // subclasses can drop more through isExcluded.
                if ((this.skipSystem && (0 != (app.flags & ApplicationInfo.FLAG_SYSTEM) || 0 != (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)))
                        || isExcluded(app)) {
                    continue;
                }
                names.add(app.packageName);
            }
        }
        return names;
    }

    /**
     * Hook for subclasses; it is only consulted for the full installed-application query, not for
     * single-package or list modes.
     */
    protected boolean isExcluded(ApplicationInfo info) {
        return false;
    }

    @Override
    public void open(){
        // no op
    }

    @Override
    public void reset(){
        // no op
    }

    @Override
    public boolean hasNext() {
        if (null == this.packages) {
            this.loadPackages();
        }
        return this.iterator.hasNext();
    }

    @Override
    public ScanObject next() {
        if (null == this.packages) {
            this.loadPackages();
        }

        String pkg = null;
        try {
            // An exhausted iterator yields null instead of throwing, so callers can loop until
            // next returns null.
            pkg = iterator.next();
        }
        catch (NoSuchElementException e) {
            return null;
        }

        AppScanObject obj = new AppScanObject(getContext(), pkg);
        index ++;

        // With 4 packages, the first object gets 0.25 and the fourth gets 1. The putIfAbsent call
        // keeps any value already present on the object.
        obj.putIfAbsent("DeviceContentEnumerator.Progress", (Float) (index < total ? ((float) index)/total : 1));
        // The flags set through setScanFlags are carried as each object's priority.
        obj.setPriority(scanFlags);
        return obj;
    }

    @Override
    public String getName(){
        return SourceType.APP.getValue();
    }

    @Override
    public float getProgress(){
        return this.progress;
    }

    public final void setScanFlags(int flags){
        this.scanFlags = flags;
    }

    @Override
    public void rewind() {
        if (null == this.packages) {
            this.loadPackages();
        }
        // Restarts over the already loaded list without querying PackageManager again, and clears
        // the progress counter.
        this.iterator = this.packages.iterator();
        this.index = 0;
    }

    @Override
    public String getDescription(){
        return this.getClass().getName();
    }
}
