/*
 * Tests scans of installed apps: one package at a time, all packages or downloaded packages only,
 * and a combination of sources. It also tests the delta cache, which answers an unchanged app from
 * its last result and rescans an app whose file changed. The last test drives the scan engine
 * directly, so an app scan yields to another command. It then checks that the cut-short scan
 * leaves no cache record. install places each package's file in the temporary folder, and scan
 * waits for the observer.
 */
package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;

import com.intel.security.vsm.content.ScanApplication;
import com.intel.security.vsm.content.ScanApplications;
import com.intel.security.vsm.content.ScanCombination;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;
import com.intel.security.vsm.content.ScanTextMessages;
import com.intel.security.vsm.sdk.internal.AppScanObject;
import com.intel.security.vsm.sdk.internal.DeltaScanManager;
import com.intel.security.vsm.sdk.internal.ScanEngine;
import com.intel.security.vsm.sdk.internal.ScanObject;
import com.zenrivio.engine.android.MCSEngine;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanAppsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes pkg.apk in the temporary folder, then installs pkg from that file with the given
     * flags.
     */
    private File install(String pkg, String apkContent, int flags) throws Exception {
        return TestSdk.install(new File(folder.getRoot(), pkg + ".apk"), pkg, apkContent, flags);
    }

    /**
     * Returns once the observer has finished. Checking the result is left to the caller.
     */
    private TestSdk.Observer scan(ScanSource source) throws Exception {
        TestSdk.Observer observer = new TestSdk.Observer();
        TestSdk.virusScan().scan(source, observer);
        return observer.await();
    }

    @Test
    public void oneAppIsScanned() throws Exception {
        // One installed app holds the test string, and the other is clean.
        install("com.example.bad", "PK " + TestSdk.EICAR, 0);
        install("com.example.good", "PK clean", 0);

        TestSdk.Observer bad = scan(new ScanApplication("com.example.bad"));
        assertEquals(ScanObserver.RESULT_SUCCEEDED, bad.result);
        assertEquals(1, bad.items.size());
        assertEquals("com.example.bad", ((ScanApplication) bad.items.get(0)).getPackageName());
        assertEquals(ScanResult.CATEGORY_RISKY, bad.results.get(0).getCategory());
        assertEquals("EICAR-Test-File", bad.results.get(0).getThreat().getName());

        TestSdk.Observer good = scan(new ScanApplication("com.example.good"));
        assertEquals(ScanResult.CATEGORY_CLEAN, good.results.get(0).getCategory());

        // An unknown package must not produce a threat. The loop also passes if it produces no
        // results at all.
        TestSdk.Observer unknown = scan(new ScanApplication("com.example.none"));
        for (ScanResult result : unknown.results) {
            assertNull(result.getThreat());
        }
    }

    @Test
    public void deltaCacheAnswersUnchangedAppsAndRescansChangedOnes() throws Exception {
        File apk = install("com.example.delta", "PK " + TestSdk.EICAR, 0);
        // The first scan stores the risky result in the delta cache.
        assertEquals(ScanResult.CATEGORY_RISKY, scan(new ScanApplication("com.example.delta")).results.get(0).getCategory());
        // Answered from the cache: the file is swapped for a clean one of the same size and time.
        long time = apk.lastModified();
        // Replacing 'X' with 'Y' keeps the length, and the old time is restored. Size and time are
        // unchanged while the contents are clean, yet the cached risky answer comes back.
        TestSdk.write(apk, "PK " + TestSdk.EICAR.replace('X', 'Y'));
        assertTrue(apk.setLastModified(time));
        assertEquals(ScanResult.CATEGORY_RISKY, scan(new ScanApplication("com.example.delta")).results.get(0).getCategory());
        // Changed: scanned again.
        TestSdk.write(apk, "PK clean again");
        // New contents and a time one minute later mark the file as changed, so it is scanned and
        // found clean.
        assertTrue(apk.setLastModified(time + 60_000));
        assertEquals(ScanResult.CATEGORY_CLEAN, scan(new ScanApplication("com.example.delta")).results.get(0).getCategory());
    }

    @Test
    public void allAppsOrDownloadedOnly() throws Exception {
        // Flags 0, FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP give one user app, one system app and
        // one updated system app.
        install("com.example.user", "PK user", 0);
        install("com.example.system", "PK system", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.updated", "PK updated", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        // The host app itself is installed too; on a device every package is signed.
        String self = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(self).signatures = new Signature[] {new Signature(new byte[] {4})};

        // false scans every package, and true keeps only downloaded ones, as the assertions below
        // show.
        TestSdk.Observer all = scan(new ScanApplications(false));
        TestSdk.Observer downloaded = scan(new ScanApplications(true));
        for (String pkg : new String[] {"com.example.user", "com.example.system", "com.example.updated"}) {
            assertTrue(pkg, all.resultFor(pkg) != null);
        }
        assertTrue(downloaded.resultFor("com.example.user") != null);
        assertNull(downloaded.resultFor("com.example.system"));
        assertNull(downloaded.resultFor("com.example.updated"));
    }

    @Test
    public void combinationReportsEveryItemOnce() throws Exception {
        install("com.example.combo", "PK " + TestSdk.EICAR, 0);
        File a = TestSdk.write(folder.newFile("a.txt"), TestSdk.EICAR);
        File b = TestSdk.write(folder.newFile("b.txt"), "clean");

        // Four sources in one scan: two paths, one app and the text messages.
        ScanCombination combination = () -> Arrays.asList(new ScanPath(a.getPath()),
                new ScanPath(b.getPath()), new ScanApplication("com.example.combo"), new ScanTextMessages());
        TestSdk.Observer observer = scan(combination);
        assertEquals(ScanObserver.RESULT_SUCCEEDED, observer.result);
        // Three items: a.txt, b.txt and the app. The text-message source adds none here.
        assertEquals(3, observer.items.size());
        assertEquals(ScanResult.CATEGORY_RISKY, observer.resultFor("a.txt").getCategory());
        assertEquals(ScanResult.CATEGORY_CLEAN, observer.resultFor("b.txt").getCategory());
        assertEquals(ScanResult.CATEGORY_RISKY, observer.resultFor("com.example.combo").getCategory());
    }

    @Test
    public void appScanCutShortForOtherWorkIsNotCached() throws Exception {
        install("com.example.yield", "PK " + TestSdk.EICAR, 0);
        // Starts the SDK, and with it the engine, before the engine's single instance is fetched.
        TestSdk.virusScan();
        ScanEngine engine = ScanEngine.getInstance();
        AppScanObject app = new AppScanObject(RuntimeEnvironment.getApplication(), "com.example.yield");
        // A command comes while the app is scanned from the backlog, so that scan yields to it; the
        // app is then cancelled before it is scanned again.
        ScanEngine.ScanCommand command = new ScanEngine.ScanCommand() {
            public void prepare() { }
            public void execute(MCSEngine mcs) { }
            public void onComplete(boolean success) { app.deactivate(); }
            public boolean requiresRefresh() { return false; }
            public String getDescription() { return "other work"; }
        };
        CountDownLatch done = new CountDownLatch(1);
        // The listener is attached under this attribute key. Each progress report submits the
        // other command, so the running app scan yields to it.
        app.setAttribute("McsScanEngine.ScanCB", new ScanEngine.ScanListener() {
            public void onProgress(ScanObject item, String label, long delta) { engine.submitCommand(command); }
            public void onResult(ScanObject item, com.zenrivio.engine.ScanResult result) { done.countDown(); }
        });
        engine.enqueue(app);
        // onResult must arrive within 60 seconds, even though the scan was cut short.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        DeltaScanManager delta = DeltaScanManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits up to 500 × 10 ms, five seconds, for the delta manager's queue to drain before the
        // cache is trusted.
        for (int i = 0; i < 500 && !delta.isQueueEmpty(); i++) Thread.sleep(10);
        // The cut-short scan left no record behind, so the app is scanned in full.
        assertEquals(ScanResult.CATEGORY_RISKY, scan(new ScanApplication("com.example.yield")).results.get(0).getCategory());
    }
}
