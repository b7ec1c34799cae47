/*
 * Watches the external MediaStore files table and scans files that appear after scanning was
 * enabled. enable() records the current highest row id as a baseline, then registers a
 * ContentObserver from a background task. Each change notification schedules a delayed check, and
 * only the last check of a burst goes ahead. That check compares the provider's current max id
 * with the baseline, queries newer rows that are APKs or have a MIME type, moves the baseline to
 * the highest id read, and hands the paths to VirusScan. Separate locks guard change counting,
 * enable/disable, the query, and the startup-window test.
 */
package com.intel.security.vsm.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.intel.security.vsm.VirusScan;
import com.intel.security.vsm.content.ScanCombination;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On access file scan service.
 */
public class FileOasScan extends BaseOasScan {
    /**
     * Delay in milliseconds before a change is processed; notifications that arrive within it
     * collapse into one check.
     */
    private static final int SCAN_REQUEST_DELAY = 3 *1000;
    /**
     * Uptime window in milliseconds: during the first two minutes after boot, while initialQuery
     * is set, queryNewFiles skips the provider query.
     */
    private static final int SYSTEM_APP_INSTALL_DELAY = 2 * 60 *1000;

    private Uri contentUri = null;
    
    private Set<String> knownPaths = new HashSet<String>();
    private AtomicBoolean initialQuery = new AtomicBoolean(true);

    /* last scanned media id */
    private int mediaFilesMaxId = 0; 
    /**
     * Highest _id read by the latest queryNewFiles call, or -1 when it read no rows; scanNewFiles
     * uses it to advance mediaFilesMaxId.
     */
    private int lastQueriedId = -1;
    /**
     * Provider max id last acted on, so repeated notifications that leave the max unchanged do not
     * trigger another scan.
     */
    private int lastNotifiedId = 0;
    /**
     * Count of notifications since the last processed one; each delayed task carries the value it
     * set, which identifies the latest.
     */
    private int pendingChanges = 0;

    private final Object changeLock = new Object();
    private final Object enableLock = new Object();
    private final Object queryLock = new Object();
    private final Object stateLock = new Object();
    private FileChangeObserver contentObserver;

    public FileOasScan(Context context, VirusScan scan) {
        super(context, scan);
    }

    /**
     * Enable the OAS scan file changes
     */
    public void enable() {
        if (enabled) {
            return;
        }
        //Check permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !(hasStoragePermission())){
            enabled = false;
            return ;
        }

        synchronized (enableLock) {
            //Enable 
            enabled = true;
            // The baseline is taken now, before any observer exists, so files already in the store
            // are not scanned and only rows added afterwards count.
            contentUri = MediaStore.Files.getContentUri("external");
            mediaFilesMaxId = queryMaxId();

            // Observer registration and persisting the flag happen on a background task, after
            // enable() has returned to the caller.
            BackgroundExecutor.execute(new Runnable() {
            
                @Override
                public void run() {
                    synchronized (enableLock) {
                        // A disable that ran before this task leaves no observer registered.
                        if (contentObserver != null || !enabled) {
                            return;
                        }
                        contentObserver = new FileChangeObserver(null);
                        // Passing true also registers for descendant URIs, so changes to
                        // individual file rows under the collection notify too.
                        context.getContentResolver().registerContentObserver(contentUri, true, contentObserver);
                        // Persisted flag read by RealTimeScanImpl.restoreState to re-enable file
                        // scanning; it is written only once the observer is registered.
                        virusScan.getProperties().setBoolean("com.intel.security.real.time.scan.file", true);
                    }
                    
                    if(Logger2.isLoggable("OasFileScan", Log.DEBUG)) {
                        Logger2.debug("OasFileScan", "File OAS enabled");
                        Logger2.debug("OasFileScan", "ContentObserver is registered SDK_INT:"+Build.VERSION.SDK_INT);
                    }
                }
            });
        }
    }
    
    public void disable() {
        if (!enabled) {
            return;
        }

        //Disable OAS scan first
        synchronized (enableLock) {
            enabled = false;
            if(contentObserver != null) {
                context.getContentResolver().unregisterContentObserver(contentObserver);
                contentObserver = null;
            }
            Logger2.debug("OasFileScan", "File OAS disabled");
            // Clearing the persisted flag keeps restoreState from turning file scanning back on.
            virusScan.getProperties().setBoolean("com.intel.security.real.time.scan.file", false);
        }
    }

    public void stop() {
        disable();
    }
    
    private void onDelayedChange(int id) {

        synchronized (changeLock) {
            // Debounce: a task whose number is below the counter was superseded. Example: three
            // notifications within 3 s post tasks 1, 2 and 3; tasks 1 and 2 see pendingChanges 3
            // and return, and task 3 resets the counter and continues.
            if (id < pendingChanges) {
                return;
            }
            pendingChanges = 0;
        }
        // Get max ID from media store
        int maxId = queryMaxId();
        if(Logger2.isLoggable("OasFileScan", Log.DEBUG)) {
            Logger2.debug("OasFileScan", "maxId:"+ maxId +",mMediaFilesMaxID:"+mediaFilesMaxId+",lastNotifyID:"+lastNotifiedId);
        }
        // A max not above the baseline means nothing was added, or rows were removed; the baseline
        // follows the provider downward, e.g. 120 becomes 118 when the two top rows are deleted.
        if (mediaFilesMaxId >= maxId) {
            //no new media id, only remember the current max id
            mediaFilesMaxId = maxId;
            lastNotifiedId= maxId;
            return;
        }
        if (lastNotifiedId == maxId) {
            //this max id has already been handled
            return;
        }
        //media id changes, check all the new files.
        lastNotifiedId= maxId;
        scanNewFiles();
    }
    
    private void scanNewFiles() {
        // Rows above the baseline are fetched; the baseline moves only when paths came back, so
        // rows skipped during the startup window are picked up by a later check once the max
        // grows.
        final List<String> paths = queryNewFiles(mediaFilesMaxId);
        if (paths.isEmpty()) {
            Logger2.debug("OasFileScan", "scanNewFiles query nothing , no new File!");
        } else {
            if (lastQueriedId != -1) {
                mediaFilesMaxId = lastQueriedId;
            }
            // The sources are built each time getSources is called, one ScanPath per queried path.
            final ScanCombination srcs = new ScanCombination() {
    
                @Override
                public Collection<ScanSource> getSources() {
                    Collection<ScanSource> array = new ArrayList<ScanSource>(paths.size());
                    for (String path : paths) {
                        array.add(new ScanPath(path));
                    }
                    return array;
                }
            };
            // Priority 300 tags file scans; the strategy set in RealTimeScanImpl unwraps it and
            // picks signature scanning for ScanPath.
            virusScan.scan(new PrioritizedScanSource(300, srcs), scanStrategy,
                    scanObserver);
        }
    }
    
    private List<String> queryNewFiles(int maxID) {
        List<String> lst = new ArrayList<String>();
        Cursor cursor = null;
        int id = -1;
        boolean query = false;
        synchronized (stateLock) {
            // During the first two minutes of uptime, while initialQuery is set, no query runs and
            // an empty list is returned; otherwise the query runs only when knownPaths is empty.
            if (initialQuery.get() && SystemClock.elapsedRealtime() < SYSTEM_APP_INSTALL_DELAY) {
                query = false;
            } else if (knownPaths.isEmpty()) {
                query = true;
            }
        }
        if(Logger2.isLoggable("OasFileScan", Log.DEBUG)) {
            Logger2.debug("OasFileScan", "queryFileUrl is query ?:" + query);
        }
        synchronized (queryLock) {
            // Reset under queryLock so it reflects only this call's rows.
            lastQueriedId = -1;
            if (query) {
                // Only rows newer than maxID that are APK files or carry a MIME type are returned;
                // the id is bound as a selection argument.
                cursor = context.getContentResolver().query(contentUri,
                        new String[] {
                                "_id",
                                "_data",
                        }, "_id>? and (_data like '%.apk' or mime_type is not null)",
                        new String[] {
                            String.valueOf(maxID)
                        }, null);

            } 
            if (null != cursor) {

                if(Logger2.isLoggable("OasFileScan", Log.DEBUG)) {
                    Logger2.debug("OasFileScan", "queryFileUrl count : " + cursor.getCount());
                }
                try {
                        // An exception while reading ends the loop quietly; the paths read so far
                        // are returned and the cursor is still closed.
                        while (cursor.moveToNext()) {
                            String path = cursor.getString(cursor.getColumnIndex("_data"));
                            id = cursor.getInt(cursor.getColumnIndex("_id"));
                            if(Logger2.isLoggable("OasFileScan", Log.DEBUG)) {
                                Logger2.debug("OasFileScan", "queryFileUrl path : " + path);
                            }
                            lst.add(path);
                            if (id > lastQueriedId) {
                                lastQueriedId = id;
                            }
                        }
                } catch (Exception e) { 
                } finally {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return lst;
    }

    /**
     * Returns the largest _id in the files table, or 0 when the cursor is null or empty, or when
     * reading fails.
     */
    private int queryMaxId() {
            int maxId = 0;
            Cursor cursor = null;
            cursor = context.getContentResolver().query(contentUri, new String[] {
                "max(_id)"
            }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        maxId = cursor.getInt(cursor.getColumnIndex("max(_id)"));
                    }
                }
                catch (Exception e) { 
                } finally {
                    cursor.close();
                    cursor = null;
                }
            }
            return maxId;
    }

    
    private boolean hasStoragePermission() {
        return PermissionUtils.hasAllPermissions(context, new PermissionProvider() {

            @Override
            public String[] getPermissions() {
                List<String> perm = new LinkedList<String>();
                perm.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                return perm.toArray(new String[0]);
            }
        });
    }
    class FileChangeObserver extends ContentObserver {

        public FileChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            int id = 0;
            synchronized (changeLock) {
                id = ++pendingChanges;
                Handler h = WorkerHandlers.createDefaultHandler();
                final int tmp = id;
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        onDelayedChange(tmp);
                    }
                }, SCAN_REQUEST_DELAY);
            }

        }
    }
}
