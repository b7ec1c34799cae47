/*
 * Queues app scan objects and sends them in batches to a CloudScan, then reports each answer
 * through the ScanCallback. scan records each object in pendingList and in pendingById under its
 * identifier; flush hands the current list to a CloudScan and starts a fresh list. A listener set
 * on each flush removes the matching pending entry and reports a result with or without a
 * Detection, and failPending does the same when submission fails. Once pendingById is empty the
 * CloudScan is shut down and dropped, and the next flush creates a new one.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.security.vsm.ScanResult;
import com.intel.security.vsm.VirusScan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CloudAppScanner implements Scanner {

    private long connectTimeout = 0;
    private long readTimeout = 0;

    /**
     * scanId holds the constructor's cost: getCost returns it and it is passed to ThreatConverter
     * and Detection. scanWeight holds order.
     */
    private final int scanId;
    private final int scanWeight;

    private Context appContext;
    private CloudScan cloudScan = null; 
    /**
     * Guards creating, reusing and shutting down cloudScan.
     */
    private Object lock = new Object();

    protected ScanCallback listener = null;
    private int pollInterval = 60;

    private VirusScan virusScan = null;
    /**
     * Identifiers queued or submitted but not yet answered, guarded by its own monitor;
     * pendingList holds only objects queued since the last flush.
     */
    private final Map<String, ScanObject> pendingById = new HashMap<String, ScanObject>();
    private List<ScanObject> pendingList = new LinkedList<ScanObject>();

    public CloudAppScanner(Context context, VirusScan virusScan, int cost, int order) {
        this.scanId = cost;
        this.scanWeight = order;
        this.appContext = context.getApplicationContext();
        this.virusScan = virusScan;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void finish() {
    }

    @Override
    public List<String> getTypes() {
        List<String> types = new ArrayList<String>();
        types.add(SourceType.APP.getValue());
        return types;
    }

    /**
     * An app object with a non-empty identifier is queued once; a repeat of an identifier still
     * pending is reported at once with no detection and false. An empty identifier is neither
     * queued nor reported, and other types get an error followed by a false result.
     */
    @Override
    public synchronized void scan(ScanObject obj) {

        if(obj instanceof AppScanObject || obj instanceof AppUriContent){
        	String id = obj.getIdentifier();

        	synchronized (pendingById) {
        		if (!TextUtils.isEmpty(id)) {
        			if (!pendingById.containsKey(id)) {
        				pendingList.add(obj);
        				pendingById.put(id, obj);
        			} else {
        				if (null != listener)
        					listener.onScanResult(this, obj, null, false);
        			}
        		} 
        	}
        } else if (null != listener) {
        	listener.onScanError(this, obj, "I do not know how to scan "+obj.getDisplayName());
        	listener.onScanResult(this, obj, null, false);
        }

    }

    @Override
    public void flush() {
        flushBatch();
    }

    @Override
    public void cancel() {
    	// Shuts the current CloudScan down; pending entries stay in pendingById and get no result
    	// here.
    	releaseBatch();
    }

    @Override
    public String getName() {
        return "Moible Cloud App Scanner";
    }

    @Override
    public int getCost() {
        return scanId;
    }

    @Override
    public int getOrder() {
        return scanWeight;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public boolean isTracked() {
        return false;
    }

    @Override
    public int getSeconds() {
        return pollInterval;
    }

    @Override
    public void setCallback(ScanCallback listener) {
        this.listener = listener;
    }

    public void setPollInterval(int seconds) {
        pollInterval = seconds;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Each app object is removed from pendingById, given err as its error attribute when err is
     * set, and sent an error followed by a result with no detection. Objects already answered are
     * skipped because their removal returns null.
     */
    private void failPending(List<ScanObject> l, Integer err) {
        if (l == null)
            return;

        ScanObject so;
        for (ScanObject obj : l) {
            if (obj instanceof AppScanObject || obj instanceof AppUriContent) {
                String id = obj.getIdentifier();

                synchronized (pendingById) {
                    so = pendingById.remove(id);
                    // The CloudScan is shut down once nothing is pending. The next flush creates a new
                    // one.
                    if (pendingById.isEmpty())
                        releaseBatch();
                }

                if (err != null && so != null)
                    so.setAttribute(" CloudAppScanner.Error", err);

                if(so != null && listener != null){
                    listener.onScanError(this, so, "CloudScan engine is not available");
                    listener.onScanResult(this, so, null,true);
                }
            }
        }
    }

    /**
     * Submits everything queued since the last flush, creating a CloudScan if the previous batch
     * released it. Whatever the outcome, pendingList is then replaced, so the submitted list
     * belongs to this batch and later scans go into the next one.
     */
    private synchronized void flushBatch() {
        if (pendingList.size() == 0)
            return;

        try {
        	synchronized (lock) {
        		if (cloudScan == null) {
        			cloudScan = new CloudScan(appContext, virusScan, connectTimeout, readTimeout);
        		}
        		
            	// The listener is set again on every flush, including when an existing CloudScan is
            	// reused.
            	cloudScan.setListener(new CloudResultListener() {

            		@Override
            		public void onCloudResult(ScanResponse res) {
            			ScanObject so = null;
            			// Each answer is matched by archive path first, then by package name;
            			// answers with no pending entry are skipped.
            			for (ScanResponse.AppResult ar : res.results) {
            				ScanObject tmp;

            				synchronized (pendingById) {
            					tmp = pendingById.remove(ar.app.getArchivePath());
            					if (tmp == null) {
            						so = pendingById.remove(ar.app.getPackageName());
            					} else {
            						so = tmp;
            					}
            					if (Logger2.isLoggable("CloudAppScanner", Log.DEBUG)) {
            						Logger2.debug("CloudAppScanner", "left size is "+pendingById.size());
            					}
            					// The last pending answer shuts the CloudScan down.
            					if (pendingById.isEmpty()){
            						releaseBatch();
            					}

            				}
            				if (so == null) continue;

            				// A per-app result of 200 sets the CloudAppScanner.Unknown attribute
            				// to true.
            				if (ar.result == 200) {
            					so.setAttribute("CloudAppScanner.Unknown", true);
            				}
            				ThreatInfo threat = null;
            				if (ar.detail != null)
            					threat = ThreatConverter.buildThreat(ar.detail,scanId);
            				//Set the error for the singelFilescanobject
            				if(res.getErrCode() != 0){
            					so.setAttribute(" CloudAppScanner.Error", res.getErrCode());
            				}else{
            					so.setAttribute(" CloudAppScanner.Error", 0);
            				}

            				// No threat detail means a result with a null Detection; otherwise the
            				// single converted threat is wrapped in a Detection.
            				if(threat == null){
            					listener.onScanResult(CloudAppScanner.this, so,null, true);
            				}else{
            					Detection detection = Detection.create(so, new ThreatInfo[] { threat },scanId);
            					listener.onScanResult(CloudAppScanner.this, so, detection, true);
            				}
            			}
            		}
            	}); 
			
					cloudScan.submit(pendingList);
            }
		} catch (CloudScan.NetworkUnavailableException nue) {
			failPending(pendingList, ScanResult.CLOUD_SCAN_ERROR_NO_NETWORK);
		} catch (Exception e) {
			failPending(pendingList, null);
		}
	    
		pendingList = new LinkedList<ScanObject>();
	}

    private void releaseBatch() {
    	synchronized (lock) {
    		if(cloudScan != null) {
    			cloudScan.shutdown();
    			cloudScan = null;
    		}
		}
	}
}
