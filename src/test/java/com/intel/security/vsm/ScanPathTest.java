/*
 * Tests scanning files and directory trees with ScanPath through the shared SDK instance. A tree
 * yields one item per file, including files in subdirectories. Files holding the test string, even
 * surrounded by other text, are risky, and others are clean. A path that does not exist gives no
 * items. A new VirusScanImpl can scan at once, using the engine that was already started.
 */
package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.sdk.internal.VirusScanImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScanPathTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void directoryTreeIsScanned() throws Exception {
        // The tree holds two files at the top and one in a subdirectory, so recursion is needed to
        // report all three.
        File root = folder.newFolder("tree");
        // The test string sits between other text, so it must be found inside a file, not only at
        // its start.
        TestSdk.write(new File(root, "bad.txt"), "head " + TestSdk.EICAR + " tail");
        TestSdk.write(new File(root, "clean.txt"), "nothing to see");
        TestSdk.write(new File(root, "sub/worse.com"), TestSdk.EICAR);

        TestSdk.Observer observer = new TestSdk.Observer();
        TestSdk.virusScan().scan(new ScanPath(root.getPath()), observer);
        observer.await();

        // started has counted down, so the observer was told the scan began.
        assertEquals(0, observer.started.getCount());
        assertEquals(ScanObserver.RESULT_SUCCEEDED, observer.result);
        // Only files are items, so the tree and sub directories are not counted.
        assertEquals(3, observer.items.size());
        for (String name : new String[] {"bad.txt", "worse.com"}) {
            ScanResult result = observer.resultFor(name);
            assertEquals(ScanResult.CATEGORY_RISKY, result.getCategory());
            assertEquals("EICAR-Test-File", result.getThreat().getName());
        }
        assertEquals(ScanResult.CATEGORY_CLEAN, observer.resultFor("clean.txt").getCategory());
    }

    @Test
    public void singleFileAndMissingPath() throws Exception {
        File file = TestSdk.write(folder.newFile("one.bin"), TestSdk.EICAR);
        TestSdk.Observer observer = new TestSdk.Observer();
        TestSdk.virusScan().scan(new ScanPath(file.getPath()), observer);
        observer.await();
        assertEquals(1, observer.items.size());
        // A single file gives one item with a threat.
        assertNotNull(observer.results.get(0).getThreat());

        TestSdk.Observer missing = new TestSdk.Observer();
        TestSdk.virusScan().scan(new ScanPath(new File(folder.getRoot(), "none").getPath()), missing);
        missing.await();
        // A missing path gives no items. Its final result is not checked.
        assertTrue(missing.items.isEmpty());
    }

    @Test
    public void freshInstanceScansBeforeItsSettingsAreRead() throws Exception {
        TestSdk.virusScan(); // the engine, one per process, is started once
        File file = TestSdk.write(folder.newFile("fresh.txt"), TestSdk.EICAR);
        TestSdk.Observer observer = new TestSdk.Observer();
        // A second VirusScanImpl, separate from TestSdk's instance, scans at once using the engine
        // already running.
        new VirusScanImpl(RuntimeEnvironment.getApplication()).scan(new ScanPath(file.getPath()), observer);
        observer.await();
        assertEquals(ScanResult.CATEGORY_RISKY, observer.results.get(0).getCategory());
    }
}
