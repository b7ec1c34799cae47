/*
 * Tests the real-time scans: the switch checks, and the message and media-file observers. Each
 * observer records a baseline when it is enabled and then scans only rows that appear later.
 * MediaProvider stands in for the media store's files table and notifies observers on insert,
 * while MessageProvider rows are announced by calling notifyChange by hand. Delayed work runs by
 * advancing the main looper's clock. awaitObserver polls until the background set-up has
 * registered its content observer. Every test stops its scan in a finally block so the observers
 * are removed.
 */
package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.intel.security.vsm.content.ScanMultimediaMessage;
import com.intel.security.vsm.content.ScanTextMessage;
import com.intel.security.vsm.sdk.internal.BackgroundExecutor;
import com.intel.security.vsm.sdk.internal.FileOasScan;
import com.intel.security.vsm.sdk.internal.MessageOasScan;
import com.intel.security.vsm.sdk.internal.VirusScanImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RealTimeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The media store's files table, as the file scan queries it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * In-memory, so each registered provider starts with an empty files table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI is ignored, so every query reads the files table.
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Notifying after the insert wakes any content observer registered on that URI, which
            // is how the file scan learns of new media.
            long id = db.insert("files", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            // Returns the URI with the new row id appended, as a resolver insert does.
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes do nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void switchesRefuseUnknownNamesAndStayBehindTheLicence() {
        // A fresh instance that has no licence.
        RealTimeScan realTime = new VirusScanImpl(RuntimeEnvironment.getApplication()).getRealTimeScan();
        for (String name : new String[] {"oas_file_scan", "oas_message_scan", "oas_package_scan"}) {
            // Each of the three known switches starts off. Disabling it and setting its observer
            // are allowed even so.
            assertFalse(realTime.isEnabled(name));
            realTime.disable(name);
            realTime.setScanObserver(name, new TestSdk.Observer());
            try {
                // Enabling needs a licence, so it must throw IllegalStateException here.
                realTime.enable(name);
                fail("enabled without a licence");
            } catch (IllegalStateException expected) {
            }
        }
        realTime.setScanStrategy(source -> ScanStrategy.TECHNOLOGY_ALL);
        // Any name outside the three known ones is rejected by reads and setters alike.
        for (Runnable call : new Runnable[] {
                () -> realTime.isEnabled("oas_other"),
                () -> realTime.disable("oas_other"),
                () -> realTime.setScanObserver("oas_other", null)}) {
            try {
                call.run();
                fail("unknown name accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** Lets the scanner's background set-up register its observer. */
    private static void awaitObserver(Uri uri) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, so about five seconds in all. It returns without
        // failing even if no observer ever appears.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(uri).isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void newMessagesAboveTheBaselineAreScanned() throws Exception {
        // The message scan needs READ_SMS before it will read the provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        MessageProvider messages = Robolectric.buildContentProvider(MessageProvider.class)
                .create("sms;mms;mms-sms").get();
        // Message 1 exists before the scan is enabled, so it is part of the baseline and must not
        // be reported.
        messages.add("sms", "_id", 1, "type", 1, "address", "555", "body", TestSdk.EICAR, "date", 1000);
        Uri all = Uri.parse("content://mms-sms/");
        MessageOasScan scan = new MessageOasScan(RuntimeEnvironment.getApplication(), TestSdk.virusScan());
        scan.enable();
        try {
            awaitObserver(all);
            TestSdk.Observer sms = new TestSdk.Observer();
            // The observer is set before the new row appears, so it receives that scan.
            scan.setScanObserver(sms);
            messages.add("sms", "_id", 2, "type", 1, "address", "555", "body", "new " + TestSdk.EICAR,
                    "date", 2000);
            // add() does not notify, so the change is announced here on the URI the scan observes.
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(all, null);
            // Advancing the main looper by three seconds lets delayed work that reacts to the
            // change run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            sms.await();
            assertEquals(1, sms.items.size());
            // Only message 2, added above the baseline, is scanned.
            assertEquals(2, ((ScanTextMessage) sms.items.get(0)).getMsgId());
            assertEquals(ScanResult.CATEGORY_RISKY, sms.results.get(0).getCategory());

            TestSdk.Observer mms = new TestSdk.Observer();
            scan.setScanObserver(mms);
            // An MMS row with the test string in its subject is picked up through the same mms-sms
            // notification.
            messages.add("pdu", "_id", 5, "msg_box", 1, "sub", TestSdk.EICAR, "date", 3000, "tr_id", "t5");
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(all, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            mms.await();
            assertEquals(1, mms.items.size());
            assertEquals(5, ((ScanMultimediaMessage) mms.items.get(0)).getMsgId());
        } finally {
            // Stopping in finally removes the observer even when an assertion fails.
            scan.stop();
        }
    }

    @Test
    public void newMediaFileIsScanned() throws Exception {
        // The file scan needs READ_EXTERNAL_STORAGE before it will query the media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Uri files = MediaStore.Files.getContentUri("external");
        ContentValues old = new ContentValues();
        old.put("_data", TestSdk.write(folder.newFile("old.txt"), TestSdk.EICAR).getPath());
        old.put("mime_type", "text/plain");
        // This file is in the store before the scan starts, so it belongs to the baseline.
        media.insert(files, old);

        // Switched off before its background set-up has run, the scan registers nothing.
        FileOasScan off = new FileOasScan(RuntimeEnvironment.getApplication(), TestSdk.virusScan());
        // Opens once the background work below has run.
        CountDownLatch settled = new CountDownLatch(1);
        BackgroundExecutor.execute(() -> {
            off.enable();
            off.disable();
            // The countDown is queued from inside the background task, after enable and disable
            // have returned.
            BackgroundExecutor.execute(settled::countDown);
        });
        assertTrue(settled.await(5, TimeUnit.SECONDS));
        // No observer is left on the files URI, and the file switch stays off.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(files).isEmpty());
        assertFalse(TestSdk.virusScan().getProperties().getBoolean("com.intel.security.real.time.scan.file"));

        FileOasScan scan = new FileOasScan(RuntimeEnvironment.getApplication(), TestSdk.virusScan());
        TestSdk.Observer observer = new TestSdk.Observer();
        scan.setScanObserver(observer);
        // The observer is set before enabling, so the first scan after the insert reaches it.
        scan.enable();
        try {
            assertTrue(scan.isEnabled());
            awaitObserver(files);
            // Past the start-up window, in which the media store isn't queried.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            File added = TestSdk.write(new File(folder.getRoot(), "new.txt"), TestSdk.EICAR);
            ContentValues row = new ContentValues();
            row.put("_data", added.getPath());
            row.put("mime_type", "text/plain");
            media.insert(files, row);
            // The store is read once the changes have been quiet for three seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Real time for the background thread, while the clock has moved only two of the three
            // quiet seconds.
            Thread.sleep(200);
            // started has not counted down, so no scan has begun yet.
            assertEquals(1, observer.started.getCount());
            // Two more seconds take the quiet period past three seconds, so the store is read and
            // the scan runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            observer.await();

            // Only the file added above the baseline is scanned.
            assertEquals(1, observer.items.size());
            // The old file from the baseline is not among the items.
            assertEquals(ScanResult.CATEGORY_RISKY, observer.resultFor("new.txt").getCategory());
        } finally {
            scan.stop();
        }
    }
}
