/*
 * Sends app hashes to a cloud reputation service and delivers the parsed verdicts to one listener
 * through a two-stage background pipeline. submit splits scan objects into batches of at most 16
 * on pendingBatches; PrepareSyncThread turns each batch into AppInfo requests and moves them to
 * pendingSyncs; SyncThread validates each request list, posts it, parses the reply with
 * CloudResponseParser and calls the listener. Failures at any stage are reported as a ScanResponse
 * carrying an error code and one entry per affected app. The constructor starts both threads, and
 * shutdown stops them and drops the listener.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.intel.security.vsm.ScanResult;
import com.intel.security.vsm.VirusScan;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class CloudScan {
	/**
	 * Thrown by the constructor when no active network is reported, before any thread starts.
	 */
	public static class NetworkUnavailableException extends Exception {
	}
	private static final String TAG = "CloudScan";
	private Context context;
	/**
	 * True until init runs and again after shutdown; both worker loops check it before and after
	 * taking work.
	 */
	private boolean stopped = true;
	private Object queueLock = new Object();
	private LinkedList<List<ScanObject>> pendingBatches = new LinkedList<List<ScanObject>>();
	private Object syncLock = new Object();
	private LinkedList<List<AppInfo>> pendingSyncs = new LinkedList<List<AppInfo>>();
	private Thread syncThread = null;
	private Thread prepareThread = null;
	/**
	 * Shared between openConnection and sendRequest, used only on SyncThread, and reset to null
	 * after each request.
	 */
	private HttpURLConnection connection = null;
	private CloudResultListener listener = null;
	private Object listenerLock = new Object();
	private static String locale = "en_US";
	private final long connectTimeout; 
	private final long readTimeout; 
	/**
	 * Counts connect retries for the current request; 0 still permits one retry.
	 */
	private int retryCount = 0;
	
	private VirusScan scanner = null;

	/**
	 * Waits at most once when the queue is empty; if it is still empty after waking, whether from
	 * shutdown or any other wake-up, the loop ends and the thread exits for good.
	 */
	class PrepareSyncThread extends Thread {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			boolean emptyQueue = false;

			while (!emptyQueue) {
				if (stopped)
					break;

				List<ScanObject> p = null;
				synchronized (queueLock) {
					if (pendingBatches.isEmpty() && !stopped) {
						try {
							queueLock.wait();
						} catch (InterruptedException e) {
							//	no-op
						}
					}
					if (pendingBatches.isEmpty()) {
						emptyQueue = true;
					} else {
						p = pendingBatches.poll();
					}
				}

				if (!emptyQueue && !stopped) {
					Logger2.debug(TAG, "startPrepareSync...");
					queueSync(p);
				}
			}

			Logger2.debug(TAG, "prepare sync thread exit.");
		}
	}

	/**
	 * Same wait-once logic applied to pendingSyncs; each sync call runs to completion on this
	 * thread, so requests go out one at a time.
	 */
	class SyncThread extends Thread {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
			boolean emptyQueue = false;

			while (!emptyQueue) {
				if (stopped)
					break;

				List<AppInfo> p = null;
				synchronized (syncLock) {
					if (pendingSyncs.isEmpty() && !stopped) {
						try {
							syncLock.wait();
						} catch (InterruptedException e) {
							//	no-op
						}
					}
					if (pendingSyncs.isEmpty()) {
						emptyQueue = true;
					} else {
						p = pendingSyncs.poll();
					}
				}

				if (!emptyQueue && !stopped) {
					Logger2.debug(TAG, "startSync...");
					sync(p);
				}
			}

			Logger2.debug(TAG, "sync thread exit.");
		}
	}

	/**
	 * Acts only while running: it clears the listener, then notifies both locks so a waiting
	 * worker wakes, sees stopped, and exits. Work already in progress is not interrupted, but with
	 * no listener its result reaches nobody.
	 */
	public synchronized void shutdown() {
		Logger2.debug("CloudScan", "de-init");

		if (!stopped) {
			stopped = true;
			setListener(null);

			synchronized(queueLock) {
				queueLock.notify();
			}
			synchronized(syncLock) {
				syncLock.notify();
			}
		}
		scanner = null;
	}

	CloudScan(Context context, VirusScan scanner,
			long connectTimeout, long readTimeout) throws NetworkUnavailableException {
		// Keeps the application context so the object does not hold on to a shorter-lived one such
		// as an Activity.
		this.context = context.getApplicationContext();
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		if (!isNetworkAvailable()) {
			throw new NetworkUnavailableException();
		}
		init(context, scanner);
	}

	private void init(Context context, VirusScan scanner) {
		Logger2.debug(TAG, "init");
		this.scanner = scanner;
		stopped = false;

		AaRequestBuilder.applyConfig(this.context, this.scanner);

		prepareThread = new PrepareSyncThread();
		prepareThread.setName("PrepareSyncThread");
		prepareThread.start();

		syncThread = new SyncThread();
		syncThread.setName("SyncThread");
		syncThread.start();
	}

	/**
	 * Reports false when the connectivity service or active network info is missing, or when any
	 * call throws.
	 */
	private boolean isNetworkAvailable() {
		boolean networkAvailable = false;
		try {
			android.net.ConnectivityManager cm = 
				(android.net.ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {
				android.net.NetworkInfo info = 
					cm.getActiveNetworkInfo();
				if (info != null) {
					networkAvailable = info.isAvailable();
				}
			}
		} catch (Exception e) {
			Logger2.debug(TAG, "isNetworkAvailable", e);
		}

		return networkAvailable;
	}

	private void openConnection() throws Exception {
		URL url = new URL(AaRequestBuilder.getServerUrl());

		connection = NetworkConnections.openConnection(context, url);
		// The read timeout is always set; the connect timeout only when positive, so zero or
		// negative keeps the connection's default. Both longs are cast to int.
		connection.setReadTimeout((int)readTimeout);
		if(connectTimeout > 0) {
			connection.setConnectTimeout((int) connectTimeout);
		}
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		Logger2.debug(TAG, "Connect timeout value is "+connectTimeout);
		Logger2.debug(TAG, "   Read timeout value is "+readTimeout);
	}
	/**
	 * Returns null for null or empty input. AppUriContent objects are looked up as archives and
	 * AppScanObject ones as installed apps; any other type is left out, so the result can be
	 * shorter than the input.
	 */
	private List<AppInfo> buildRequests(List<ScanObject> scanobj) {
		List<AppInfo> requests = new LinkedList<AppInfo>();
		if (scanobj == null || scanobj.isEmpty()) 
			return null;
		PackageInspector inspector = new PackageInspector(context);
		for(ScanObject scan: scanobj) {
			if(scan instanceof AppUriContent) {
				requests.add(inspector.getArchiveInfo(scan.getIdentifier()));
			} else if (scan instanceof AppScanObject) {
				requests.add(inspector.getAppInfo(scan.getIdentifier()));
			}
		}
		return requests;
	}

	private void queueSync(List<ScanObject> scanobj) {
		List<AppInfo> requests = buildRequests(scanobj);

		// Nothing is queued when no request could be built, so such a batch produces no listener
		// call.
		if(requests == null || requests.isEmpty()) {
			return;
		}

		synchronized(syncLock) {
			pendingSyncs.add(requests);
			syncLock.notify();
		}
	}

	/**
	 * Requests lacking a package name or hash are reported as signature failures while the rest
	 * carry on; the network is checked again at send time since it can change after construction.
	 */
	private void sync(List<AppInfo> requests) {

		LinkedList<AppInfo> invalid = new LinkedList<AppInfo>();
		LinkedList<AppInfo> validated = new LinkedList<AppInfo>();
		if (requests != null) {
			for (AppInfo p : requests) {
				if (TextUtils.isEmpty(p.getPackageName()) || TextUtils.isEmpty(p.getAppHash())) {
					invalid.add(p);
				} else {
					validated.add(p);
				}
			}
			if (!invalid.isEmpty()) {
				reportStatus(ScanResult.CLOUD_SCAN_ERROR_COLLECT_SIGNATURE_FAILED, invalid);
			}
		}
		if (validated.isEmpty()) {
			return;
		}

		HashMap<String, String> msg = 
			AaRequestBuilder.buildHeaders(context, validated, locale);

		// A null header map fails the whole validated batch with the same signature status.
		if (msg == null) {
			reportStatus(ScanResult.CLOUD_SCAN_ERROR_COLLECT_SIGNATURE_FAILED, validated);
			return;
		}

		if (isNetworkAvailable()) {
			sendRequest(validated, msg);
		} else {
			reportStatus(ScanResult.CLOUD_SCAN_ERROR_NO_NETWORK, validated);
		}
	}

	/**
	 * Each msg entry becomes a request header except the one keyed Body, which is written as the
	 * UTF-8 request body.
	 */
	private void sendRequest(List<AppInfo> requests, 
			HashMap<String, String> msg) {
		String value = "";
		String body = null;
		String response = null;
		boolean bConnectFail = false;

		try {
			/* 	request: headers + body			*/
			openConnection();

			for (int i = 0; i<msg.size(); i++) {
				String key = (String)msg.keySet().toArray()[i];
				value = msg.get(key);

				if(Logger2.isLoggable(TAG, Log.DEBUG)) {
					if("Body".equals(key)) {
						Logger2.debug(TAG, "request value : " + value);
					}
				}
				if("Body".equals(key))
					body = value;
				else
					connection.setRequestProperty(key, value);
			}

			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			/* 	response: response code + message			*/
			int responseCode = connection.getResponseCode();

			StringBuilder sb = new StringBuilder();
			BufferedInputStream in = 
				new BufferedInputStream(connection.getInputStream());

			// Line breaks are dropped as the lines are joined into one string.
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = r.readLine()) != null) {
				sb.append(line);
			}
			r.close();
			response = sb.toString();
			retryCount = 0;
			// A response code of -1 or an empty body counts as no valid response, even alongside a
			// readable stream.
			if (responseCode == -1 || sb.length() <= 0) {
				if(Logger2.isLoggable(TAG, Log.DEBUG)) {
					Logger2.debug(TAG, "responseCode : " + responseCode);
					Logger2.debug(TAG, "response     : " + response);
				}
				reportStatus(ScanResult.CLOUD_SCAN_ERROR_NO_VALID_RESPONSE, requests);
				return;
			}

			if(Logger2.isLoggable(TAG, Log.DEBUG)) {
				Logger2.debug(TAG, "response : " + response);
			}

			// Only HTTP 200 is parsed; any other status is passed to reportStatus as the error
			// code itself. Statuses of 400 and above usually make getInputStream throw first,
			// ending in the generic catch instead.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				ScanResponse result = null;

				try {
					CloudResponseParser parser = new CloudResponseParser(context);
					// Passing requests lets the parser fill each app's archivePath by matching
					// hashes.
					result = parser.parse(response, locale, requests);
				} catch (Exception e) {
					reportStatus(ScanResult.CLOUD_SCAN_ERROR_PARSE_RESPONSE_FAILED, requests);
				}

				if (result != null) {
					notifyListener(result);
				}
			} else {
				reportStatus(responseCode, requests);
			}
		} catch(ConnectException e) {
			Logger2.debug(TAG, "ConnectException");
			bConnectFail = true;
		} catch(SocketTimeoutException e) {
			Logger2.debug(TAG, "SocketTimeoutException");
			bConnectFail = true;
		} catch (Exception e) {
			reportStatus(ScanResult.CLOUD_SCAN_ERROR_NO_VALID_RESPONSE, requests);
			if(Logger2.isLoggable(TAG, Log.DEBUG)) {
				Logger2.debug(TAG, "", e);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		// One retry only: the first connect failure or timeout bumps retryCount and recurses with
		// the same headers after the connection was closed; a second failure reports
		// CLOUD_SCAN_ERROR_CONNECT_TIMEOUT. A timeout followed by success ends after two attempts
		// with no error report.
		if(bConnectFail) {
			if(retryCount==0) {
				Logger2.debug(TAG, "Url connect fail, try again.");
				retryCount++;
				sendRequest(requests, msg);			
			}
			else {
				Logger2.debug(TAG, "ignore this fail connection");
				reportStatus(ScanResult.CLOUD_SCAN_ERROR_CONNECT_TIMEOUT, requests);
			}
		}
		// Reset after every call, the nested retry included, so the next request again gets one
		// retry.
		retryCount = 0;
	}

	/**
	 * Each entry carries only the package name and archive path of its request, and the status is
	 * set on the whole response. A null list gives one empty entry; an empty list gives no entries
	 * and leaves errCode unset.
	 */
	private void reportStatus(int status, List<AppInfo> request) {
		ScanResponse result = new ScanResponse();
		if (request != null) {
			for (int i = 0; i < request.size(); i++) {
				ScanResponse.AppResult notFound = new ScanResponse.AppResult();
				notFound.app = new AppInfo();
				notFound.app.setPackageName(request.get(i).getPackageName());
				notFound.app.setArchivePath(request.get(i).getArchivePath());
				result.setErrCode(status);
				result.results.add(notFound);
			}
		} else {
			ScanResponse.AppResult notFound = new ScanResponse.AppResult();
			notFound.app = new AppInfo();
			result.setErrCode(status);
			result.results.add(notFound);
		}

		notifyListener(result);
	}

	/**
	 * The callback runs on the calling worker thread while holding listenerLock, so setListener,
	 * and with it shutdown, waits until a running callback returns.
	 */
	private void notifyListener(ScanResponse result) {
		synchronized(listenerLock) {
			if (listener != null) {
				listener.onCloudResult(result);
			}
		}
	}

	public void setListener(CloudResultListener l) {
		synchronized(listenerLock) {
			listener = l;
		}
	}

	/**
	 * Lists over 16 are split in order into new lists of 16 with the remainder last: 40 objects
	 * give 16, 16 and 8, and 17 give 16 and 1. A list of 16 or fewer is queued as the same object,
	 * so the caller should not change it afterward.
	 */
	public void submit(List<ScanObject> l) {
		if (l.size() > 16) {
			LinkedList<ScanObject> temp = new LinkedList<ScanObject>();
			for (int i = 0; i < l.size(); i++) {
				if ((i != 0) && (i % 16 == 0)) {
					synchronized(queueLock) {
						pendingBatches.add(temp);
						queueLock.notify();
					}
					temp = new LinkedList<ScanObject>();
				}
				temp.add(l.get(i));
			}
			synchronized(queueLock) {
				pendingBatches.add(temp);
				queueLock.notify();
			}
		} else {
			synchronized(queueLock) {
				pendingBatches.add(l);
				queueLock.notify();
			}
		}
	}
}
