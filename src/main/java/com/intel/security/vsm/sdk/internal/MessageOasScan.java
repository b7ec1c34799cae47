package com.intel.security.vsm.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.intel.security.vsm.VirusScan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MessageOasScan extends BaseOasScan {
    enum MessageType {
        SMS, MMS
    }

    /**
     * Non-null only while registered; enable() and disable() test it under enableLock.
     */
    private MessageObserver messageObserver = null;

    /**
     * changeLock guards pendingChanges, processLock serializes whole SMS/MMS passes, and
     * enableLock guards registration and the enabled flag.
     */
    private Object changeLock = new Object();
    private Object processLock = new Object();
    private Object enableLock = new Object();
    private static final int PROCESS_DELAY = 2 * 1000;
    /**
     * Notification counter; only the delayed task carrying the current value does the processing.
     */
    private int pendingChanges = 0;
    /**
     * Highest _id handled per type; ids above it are treated as new messages.
     */
    private int smsMaxId = 0;
    private int mmsMaxId = 0;

    /**
     * First item each draft enumerator returned at the last pass, used through equals() to detect
     * a created or edited draft.
     */
    private ScanObject smsDraft = null;
    private ScanObject mmsDraft = null;

    /**
     * Draft ids seen at the last pass, per type.
     */
    private Set<String> knownSmsDrafts = new HashSet<String>();
    private Set<String> knownMmsDrafts = new HashSet<String>();
    /**
     * Ids in the outgoing boxes at the last pass: for SMS both queued and outbox, for MMS only
     * outbox.
     */
    private Set<String> queuedSms = new HashSet<String>();
    private Set<String> queuedMms = new HashSet<String>();

    public MessageOasScan(Context context, VirusScan scan) {
        super(context, scan);
    }

    public void stop() {
        disable();
    }
    
    public void disable() {
        synchronized (enableLock) {
            // Only an enabled scanner can hold an observer; the flag and the persisted property
            // are cleared either way.
            if (enabled) {
                if (messageObserver != null) {
                    context.getContentResolver().unregisterContentObserver(messageObserver);
                    messageObserver = null;
                }
            }
            enabled = false;
            virusScan.getProperties().setBoolean("com.intel.security.real.time.scan.message", false);
        }
        
        Logger2.debug("OasMessageScan", "Message OAS disabled");
    }

    public void enable() {
        synchronized (enableLock) {
            // A second enable while the first background task is still pending sees enabled true
            // and does nothing.
            if (messageObserver == null && !enabled) {
                // Without READ_SMS nothing changes: enabled stays false and no property is
                // written.
                if (hasReadSmsPermission()) {
                    enabled = true;
                
                    BackgroundExecutor.execute(new Runnable() {
                    
                        @Override
                        public void run() {
                            // Baselines are read before the observer is registered, so messages
                            // and drafts already present are not reported as new.
                            smsMaxId = getMaxId("content://sms/", "_id");
                            mmsMaxId = getMaxId("content://mms/", "_id");
                            smsDraft = queryDraft("content://sms/draft", MessageType.SMS);
                            mmsDraft = queryDraft("content://mms/drafts", MessageType.MMS);
                            knownSmsDrafts = queryIds("content://sms/draft", MessageType.SMS);
                            knownMmsDrafts = queryIds("content://mms/drafts", MessageType.MMS);
                            queuedSms = queryIds("content://sms/queued", MessageType.SMS);
                            // SMS outgoing state merges the queued and outbox folders into one
                            // set.
                            queuedSms.addAll(queryIds("content://sms/outbox", MessageType.SMS));
                            queuedMms = queryIds("content://mms/outbox", MessageType.MMS);
                            
                            synchronized (enableLock) {
                                // Checked again under the lock because disable() may have run
                                // while the baselines were being read.
                                if (messageObserver == null && enabled) {
                                    messageObserver = new MessageObserver(null);
                                    context.getContentResolver().registerContentObserver(
                                            Uri.parse("content://mms-sms/"), true, messageObserver);
                                }
                            }
                            
                            Logger2.debug("OasMessageScan", "Message OAS enabled");
                        }
                    });
                    // The persisted flag is set here, before the observer is registered, unlike in
                    // the file scanner.
                    virusScan.getProperties().setBoolean("com.intel.security.real.time.scan.message", true);
                }
            }
        }
    }

    private void scanNewMms() {
        // Get the current maxId of MMS
        int maxId = getMaxId("content://mms/", "_id");
        Logger2.debug("OasMessageScan", "maxID " + maxId);
        Logger2.debug("OasMessageScan", "mMmsMaxId " + mmsMaxId);
        // The previous maximum is handed to MmsMessageIds as its boundary id.
        if (maxId > mmsMaxId) {
            // New mms found, so scan it.
            MmsMessageIds messageIds = new MmsMessageIds(mmsMaxId);
            virusScan.scan(messageIds, scanStrategy, scanObserver);
        }
        // Same order as the SMS pass: the box checks use the old mmsMaxId.
        scanMessages(MessageType.MMS);
        mmsMaxId = maxId;
    }

    private void scanNewSms() {
        // Get the current maxId of SMS
        int maxId = getMaxId("content://sms/", "_id");
        Logger2.debug("OasMessageScan", "maxID " + maxId);
        Logger2.debug("OasMessageScan", "mSmsMaxId " + smsMaxId);
        // The previous maximum is handed to SmsMessageIds as its boundary id.
        if (maxId > smsMaxId) {
            // New sms found, so scan it.
            SmsMessageIds messageIds = new SmsMessageIds(smsMaxId);
            virusScan.scan(messageIds, scanStrategy, scanObserver);
        }
        // scanMessages runs before smsMaxId is raised, so its id filters use the old maximum and
        // leave newer ids to the boundary scan above.
        scanMessages(MessageType.SMS);

        smsMaxId = maxId;
    }

    private void onChangeDelayed(int id) {
        synchronized (changeLock) {
            // Same debounce as the file scanner: only the task numbered like the latest
            // notification continues, e.g. tasks 1 and 2 of a burst of three return. The counter
            // then restarts at 0.
            if (id < pendingChanges) {
                return;
            }
            pendingChanges = 0;
        }

        // SMS then MMS, one pass at a time; another surviving task waits here.
        synchronized (processLock) {
            scanNewSms();
            scanNewMms();
        }
    }

    /**
     * Returns max(idName) for the URI, or 0 when there is no context, no row, or reading fails
     * (logged at info).
     */
    private int getMaxId(String strUri, String idName) {
        int maxId = 0;
        Uri uri = Uri.parse(strUri);
        Cursor cursor = null;
        if (context != null) {
            cursor = context.getContentResolver().query(uri, new String[] {
                "max(" + idName + ")"
            }, null, null, null);
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    maxId = cursor.getInt(cursor.getColumnIndex("max(" + idName + ")"));
                }
            }
            catch (Exception e) {
                Logger2.info("OasMessageScan", "getMaxId()", e);
            }
            finally {
                cursor.close();
                cursor = null;
            }
        }
        return maxId;
    }

    /**
     * True when a row with this _id is still in the SMS or MMS table; a query failure counts as
     * absent.
     */
    private boolean isMessageExisted(MessageType messageType, String id) {
        Uri uri = null;
        String strIdName = null;
              
        Cursor cursor = null;

        if (messageType == MessageType.MMS) {
            uri = Uri.parse("content://mms/");
            strIdName = "_id";
        }
        else if (messageType == MessageType.SMS) {
            uri = Uri.parse("content://sms/");
            strIdName = "_id";
        }
        if (context != null) {
            cursor = context.getContentResolver().query(uri, null, strIdName + "=?",
                    new String[] {
                        id
                    }, null);
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Logger2.debug("OasMessageScan", "isMsgIdExisted() : " + id);
                    return true;
                }
            }
            catch (Exception e) {
                Logger2.info("OasMessageScan", "isMsgIdExisted()", e);
            }
            finally {
                cursor.close();
                cursor = null;
            }
        }
        Logger2.debug("OasMessageScan", id + " is not existed!");
        return false;
    }

    /**
     * Returns the first item the enumerator yields for the draft box, or null when it yields none;
     * the enumerator is reset afterwards.
     */
    private ScanObject queryDraft(String draftPath, MessageType messageType) {
        ScanObject messageItem = null;
        MessageEnumerator enumerator = null;
        if (MessageType.SMS == messageType) {
            enumerator = new SmsMessageEnumerator(context, draftPath, -1000L);
        }
        else if (MessageType.MMS == messageType) {
            enumerator = new MmsMessageEnumerator(context, draftPath, -1000L);
        }
        if (enumerator != null) {
            enumerator.open();
            if (enumerator.hasNext()) {
                messageItem = enumerator.next();
            }
            enumerator.reset();
        }
        return messageItem;
    }

    /**
     * Ids of the messages the enumerator yields for the box, with 0 as the date argument of
     * queryIdsAfter.
     */
    private Set<String> queryIds(String path, MessageType messageType) {
        return queryIdsAfter(path, 0L, messageType);
    }

    /**
     * Collects the message id of each item the enumerator yields for path and afterDate, as
     * decimal strings; every item is cast to MessageItem.
     */
    private Set<String> queryIdsAfter(String path, long afterDate, MessageType messageType) {
        Set<String> result = new HashSet<String>();

        MessageEnumerator enumerator = null;
        if (MessageType.SMS == messageType) {
            enumerator = new SmsMessageEnumerator(context, path, afterDate);
        }
        else if (MessageType.MMS == messageType) {
            enumerator = new MmsMessageEnumerator(context, path, afterDate);
        }

        if (enumerator != null) {
            enumerator.open();
            while (enumerator.hasNext()) {
                result.add(String.valueOf(((MessageItem) enumerator.next()).getMessageId()));
            }
            enumerator.reset();
        }
        return result;
    }

    /**
     * Returns the ids in previousIds that are absent from currentIds and still exist in the
     * provider.
     * Example: old drafts {5, 7} and current drafts {7} give {5} if message 5 still exists,
     * meaning it left the draft box rather than being deleted. A null or empty previousIds is
     * returned as is.
     */
    private Set<String> filterNewIds(MessageType messageType, Set<String> previousIds, Set<String> currentIds) {
        if (previousIds == null || previousIds.size() == 0) {
            return previousIds;
        }
        Set<String> newList = new HashSet<String>();
        for (String id : previousIds) {
            // A null or empty current set removes nothing here, so every previous id goes to the
            // existence check.
            if (currentIds != null && !currentIds.isEmpty()) {
                if (currentIds.contains(id)) {
                    continue;
                }
            }
            // One provider query per id; an id missing from both the box and the table was
            // deleted, not sent.
            if (isMessageExisted(messageType, id)) {
                newList.add(id);
            }
        }

        return newList;
    }

    /**
     * Adds ids whose numeric value is at most maxId and skips non-numeric ones. Example: maxId 50
     * and {"48","52"} adds only "48".
     */
    private void collectIdsUpTo(Set<String> newIds, Set<String> result, int maxId) {
        if (newIds == null || newIds.size() <= 0) {
            return;
        }
        for (String id : newIds) {
            try {
                int value = Integer.valueOf(id);
                if (value <= maxId) {
                    result.add(id);
                }
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Parses each id; strings that are not integers are dropped.
     */
    private List<Integer> toIds(Set<String> newIds) {
        List<Integer> result = new ArrayList<Integer>(newIds.size());
        for (String newId : newIds) {
            try {
                int value = Integer.valueOf(newId);
                result.add(Integer.valueOf(value));
            }
            catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * One pass for one type: reads the current draft and outgoing boxes, finds the ids that left a
     * box and the drafts that were edited, scans their union with priority 100, then stores the
     * new box state.
     */
    private void scanMessages(MessageType messageType) {
        int maxId = 0;
        ScanObject lastDraft = null;
        String draftPath = null;
        Set<String> oldDraftIds = null;
        Set<String> oldQueuedIds = null;
        
        Set<String> editedDraftIds = null;
        Set<String> newDraftIds = null;
        Set<String> queuedIds = null;
        Set<String> newQueuedIds = null;

        Set<String> readyTargets = new HashSet<String>();
        
        String msgTypeName = "";
        //SMS draft message and mms draft message be set different value below
        if (MessageType.SMS == messageType) {
            maxId = smsMaxId;
            lastDraft = smsDraft;
            draftPath = "content://sms/draft";
            oldDraftIds = knownSmsDrafts;
            oldQueuedIds = queuedSms;
            // The fresh outgoing set is built the same way as the baseline in enable(), so like
            // sets are compared.
            queuedIds = queryIds("content://sms/queued", MessageType.SMS);
            queuedIds.addAll(queryIds("content://sms/outbox", MessageType.SMS));
            
            msgTypeName = "SMS";
        } else if (MessageType.MMS == messageType) {
            maxId = mmsMaxId;
            lastDraft = mmsDraft;
            draftPath = "content://mms/drafts";
            oldDraftIds = knownMmsDrafts;
            oldQueuedIds = queuedMms;
            queuedIds = queryIds("content://mms/outbox", MessageType.MMS);
            msgTypeName = "MMS";
        } else {
            return;
        }

        ScanObject currentDraft = queryDraft(draftPath, messageType);
        Set<String> draftIds = queryIds(draftPath, messageType);
        // Ids that were drafts at the last pass, are not now, and still exist; the same test is
        // then applied to the outgoing boxes.
        newDraftIds = filterNewIds(messageType, oldDraftIds, draftIds);
        newQueuedIds =  filterNewIds(messageType, oldQueuedIds, queuedIds);

        // A different first draft means a draft was created or edited; ids after the old draft's
        // date are collected.
        if (currentDraft != null && !currentDraft.equals(lastDraft)) {
            long lastDraftTime = 0L;
            if (null != lastDraft) {
                lastDraftTime = ((MessageItem) lastDraft).getDate();
            } else {
                // With no earlier draft, the bound is one below the current draft's date, e.g.
                // 5000 gives 4999.
                lastDraftTime = ((MessageItem) currentDraft).getDate() - 1L;
            }
            editedDraftIds = queryIdsAfter(draftPath,
                    lastDraftTime, messageType);
        } else {
            if(Logger2.isLoggable("OasMessageScan", Log.DEBUG)) {
                Logger2.debug("OasMessageScan", "No " + msgTypeName + " edited draft message");
            }
        }
        //"Sent" from draft itself or from outbox.
        if (newDraftIds != null && newDraftIds.size() > 0) {
            // readyTargets is a set, so an id found by several checks is scanned once; every check
            // is capped at the old maxId.
            collectIdsUpTo(newDraftIds, readyTargets, maxId);
        } else {
            if(Logger2.isLoggable("OasMessageScan", Log.DEBUG)) {
                Logger2.debug("OasMessageScan", "No " + msgTypeName + " new sent message from draft box.");
            }
        }
        if (newQueuedIds != null && newQueuedIds.size() > 0) {
            collectIdsUpTo(newQueuedIds, readyTargets, maxId);
        } else {
            if(Logger2.isLoggable("OasMessageScan", Log.DEBUG)) {
                Logger2.debug("OasMessageScan", "No " + msgTypeName + " new sent message from sending box.");
            }        }

        //scan edited draft message
        if (editedDraftIds != null && editedDraftIds.size() > 0) {
            collectIdsUpTo(editedDraftIds, readyTargets, maxId);
        }

        // Nothing is scanned when no check found an id.
        if (readyTargets.size() > 0) {
            ScanMessageIds messageIds = null;
            if (MessageType.SMS == messageType) {
                messageIds = new SmsMessageIds(toIds(readyTargets));
            } else if (MessageType.MMS == messageType) {
                messageIds = new MmsMessageIds(toIds(readyTargets));
            }

            if (messageIds != null) {
                virusScan.scan(new PrioritizedScanSource(100, messageIds),
                    scanStrategy, scanObserver);
            }
        }
        
        // update scanned collection
        if (MessageType.SMS == messageType) {
            // State is replaced even when nothing was scanned, so the next pass compares against
            // this one.
            knownSmsDrafts = draftIds;    
            queuedSms = queuedIds;
            // For SMS a null current draft keeps the previous smsDraft; for MMS the stored draft
            // takes the current value even when it is null.
            if (currentDraft != null) {
                smsDraft = currentDraft;
            }
        } else if (MessageType.MMS == messageType) {
            knownMmsDrafts = draftIds;
            queuedMms = queuedIds;
            mmsDraft = currentDraft;
        }
    }
    
    private boolean hasReadSmsPermission() {
        return PermissionUtils.hasAllPermissions(context, new PermissionProvider() {

            @Override
            public String[] getPermissions() {
                List<String> perm = new LinkedList<String>();
                perm.add(Manifest.permission.READ_SMS);
                return perm.toArray(new String[0]);
            }
        });
    }
    
    class MessageObserver extends ContentObserver {

        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger2.debug("OasMessageScan", "MessageObserver.onChange()");

            int id = 0;
            synchronized (changeLock) {
                // Each notification raises the counter and posts a task carrying the new value, to
                // run after PROCESS_DELAY.
                id = ++pendingChanges;
                Handler h = WorkerHandlers.createDefaultHandler();
                final int tmp = id;
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        onChangeDelayed(tmp);
                    }
                }, PROCESS_DELAY);
            }
        }
    }

}
