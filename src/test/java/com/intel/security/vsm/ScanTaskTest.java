/*
 * Checks that a ScanTask's state follows a scan of a generated folder tree, and that cancelling
 * ends a large scan early. Each test builds the tree with tree() and starts the scan through the
 * shared engine from TestSdk. It waits on the observer's started latch, then reads the task's
 * state. observer.await() runs the main looper until onCompleted, and the state is read again.
 */
package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.security.vsm.content.ScanPath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScanTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Spreads the files over subfolders d0 to d9 by i % 10, and gives each file its index as a
     * suffix. Every file with i % 7 == 0 holds the EICAR text and the others hold "clean ". With
     * 20 files, files 0, 7 and 14 carry EICAR.
     */
    private File tree(int files) throws Exception {
        File root = folder.newFolder();
        for (int i = 0; i < files; i++) {
            TestSdk.write(new File(root, "d" + (i % 10) + "/f" + i), (i % 7 == 0 ? TestSdk.EICAR : "clean ") + i);
        }
        return root;
    }

    @Test
    public void stateFollowsTheScan() throws Exception {
        TestSdk.Observer observer = new TestSdk.Observer();
        ScanTask task = TestSdk.virusScan().scan(new ScanPath(tree(20).getPath()), observer);
        assertTrue(observer.started.await(60, TimeUnit.SECONDS));
        int during = task.getState().getStatus();
        // A 20-file scan may finish before getState is read, so SUCCEEDED is accepted as well as
        // SCANNING.
        assertTrue(during == ScanState.STATUS_SCANNING || during == ScanState.STATUS_SUCCEEDED);
        observer.await();

        ScanState state = task.getState();
        assertEquals(ScanState.STATUS_SUCCEEDED, state.getStatus());
        assertEquals(1.0f, state.getProgress(), 0.0f);
        assertEquals(20, state.getItemsScanned());
        assertEquals(20, observer.items.size());
    }

    @Test
    public void cancelEndsTheScan() throws Exception {
        TestSdk.Observer observer = new TestSdk.Observer();
        // 600 files keep the scan running long enough for cancel() to land before it finishes, so
        // fewer than 600 items reach the observer.
        ScanTask task = TestSdk.virusScan().scan(new ScanPath(tree(600).getPath()), observer);
        assertTrue(observer.started.await(60, TimeUnit.SECONDS));
        task.cancel();
        observer.await();

        assertEquals(ScanObserver.RESULT_CANCELED, observer.result);
        assertEquals(ScanState.STATUS_CANCELED, task.getState().getStatus());
        assertTrue(observer.items.size() < 600);
    }
}
