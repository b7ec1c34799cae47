package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.intel.security.vsm.content.ScanSource;
import com.intel.security.vsm.sdk.internal.VirusScanImpl;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Behind the licence: one VirusScanImpl set up as the module would set it up, shared by every test
 * (the engine is one per process), and an observer that records what reaches it.
 */
public final class TestSdk {

    /**
     * Written into test files by the scan tests. The databases UpdateTest installs keep the record
     * for it.
     */
    public static final String EICAR =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    private static VirusScanImpl virusScan;

    /**
     * It is synchronized, so callers on different threads get one instance. The first call builds
     * it from the Robolectric application and runs getProperties and then initProperties. Later
     * calls return the same object, so properties changed by one test, such as the update URL or
     * the database version, stay set for the next.
     */
    public static synchronized VirusScanImpl virusScan() {
        if (null == virusScan) {
            Context context = RuntimeEnvironment.getApplication();
            virusScan = new VirusScanImpl(context);
            virusScan.getProperties();
            virusScan.initProperties();
        }
        return virusScan;
    }

    /**
     * Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
     * file. A file with no parent path makes getParentFile() null and throws NullPointerException.
     */
    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Installs an app whose APK (a real file) holds the given text; the app is signed. */
    public static File install(File apk, String pkg, String apkContent, int flags) throws IOException {
        write(apk, apkContent);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        // Each installed app gets the same fixed three-byte signature. The PackageInfo is
        // registered with Robolectric's shadow package manager, with its sourceDir pointing at the
        // written file.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    /**
     * The lists are copy-on-write and result is volatile, so values written by whichever thread
     * delivers the callbacks are visible to the test thread. result stays -1 until onCompleted.
     */
    public static final class Observer implements ScanObserver {
        public final CountDownLatch started = new CountDownLatch(1);
        public final CountDownLatch completed = new CountDownLatch(1);
        public final List<ScanSource> items = new CopyOnWriteArrayList<>();
        public final List<ScanResult> results = new CopyOnWriteArrayList<>();
        public volatile int result = -1;

        @Override
        public void onStarted() {
            started.countDown();
        }

        @Override
        public void onScanned(ScanSource item, ScanResult scanResult) {
            // Items and results are appended in the same order, so index i in both lists refers to
            // one scanned item. resultFor depends on this pairing.
            items.add(item);
            results.add(scanResult);
        }

        @Override
        public void onCompleted(int value) {
            result = value;
            completed.countDown();
        }

        /** Waits for onCompleted, running the main looper meanwhile as the device would. */
        public Observer await() throws InterruptedException {
            // There are at most 600 timed waits of 100 ms each, about 60 seconds. After each wait
            // that times out, the main looper is idled so callbacks posted to it can run.
            for (int i = 0; i < 600 && !completed.await(100, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("scan did not complete", 0, completed.getCount());
            return this;
        }

        /** The result reported for the item whose description contains the given text. */
        public ScanResult resultFor(String text) {
            // Returns the first item whose toString contains the text, or null when none matches.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).toString().contains(text)) {
                    return results.get(i);
                }
            }
            return null;
        }
    }

    private TestSdk() {
    }
}
