/*
 * Tests database updates end to end against UpdateServer. Each test writes a catalog into the
 * server's www folder, naming a version and a file, and may also write a database file.
 * updateFrom() stores the catalog URL in the engine's properties and starts an update with an
 * Updates observer. The test then checks the reported result and the task's final status. The
 * engine is shared, so versions are taken relative to sdbVersion() read at the start of each test,
 * never fixed numbers.
 */
package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.security.Properties;
import com.intel.security.stubs.UpdateServer;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.sdk.internal.AndroidLogger;
import com.intel.security.vsm.sdk.internal.Logger2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Updates of the engine's database (shared by every test in the JVM), from the update server
 * stand-in. Each installed database keeps the EICAR record and has a higher version.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * This text appears in the sample file and in the record the updated database adds. The sample
     * therefore scans clean before the update and matches that record after it.
     */
    private static final String MARK = "ONLY-IN-THE-UPDATED-DATABASE";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server on a free port, serving the www subfolder of its temporary
        // folder.
        server = new UpdateServer(folder.newFolder("www"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void newerDatabaseIsInstalledAndFollowed() throws Exception {
        File sample = TestSdk.write(new File(folder.getRoot(), "sample.txt"), "x " + MARK + " y");
        assertEquals(ScanResult.CATEGORY_CLEAN, scan(sample).getCategory());
        // The catalog must name a version above the current one; sameVersionIsSkipped shows that
        // an equal version is not downloaded.
        int next = sdbVersion() + 1;
        catalog("catalog.txt", next, "sdb.dat");
        // The record's last field is MARK's ASCII bytes as hex. BigInteger(1, ...) reads them as a
        // positive number, so "%x" gives two digits per byte. The first byte, 'O', is 4f, so no
        // leading zero is dropped.
        database("sdb.dat", next, "2 5 32 Updated-Test-File test "
                + String.format("%x", new BigInteger(1, MARK.getBytes(StandardCharsets.US_ASCII))));
        // Slowing each 64-byte piece to 100 ms keeps the task in each stage long enough for the
        // polling loop to see it.
        server.setDelay(100);

        Updates updates = update("catalog.txt");
        List<Integer> seen = new ArrayList<>();
        // Polls every 5 ms, up to 6000 times, until onCompleted. A status is recorded only when it
        // differs from the last one, so seen holds the sequence of distinct stages. The stored
        // Integer is unboxed in the != comparison, so values are compared, not references.
        for (int i = 0; i < 6000 && updates.completed.getCount() > 0; i++) {
            int status = updates.task.getState().getStatus();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != status) {
                seen.add(status);
            }
            Thread.sleep(5);
        }
        updates.await(UpdateObserver.RESULT_SUCCEEDED, UpdateState.STATUS_SUCCEEDED);

        assertEquals(0, updates.started.getCount());
        // If DOWNLOADING never appears, its indexOf is -1 and the comparison fails, so both stages
        // must be seen in this order.
        assertTrue(seen.toString(), seen.contains(UpdateState.STATUS_CONNECTING)
                && seen.indexOf(UpdateState.STATUS_CONNECTING) < seen.indexOf(UpdateState.STATUS_DOWNLOADING));
        // The status read inside onCompleted is still INSTALLING; SUCCEEDED is set only after the
        // callback returns.
        assertEquals(UpdateState.STATUS_INSTALLING, updates.statusAtCompletion);
        assertEquals(1.0f, updates.task.getState().getProgress(), 0f);
        // The property reads "1." followed by the installed version, e.g. "1.1001" when next is
        // 1001.
        assertEquals("1." + next, properties().getString(Properties.KEY_DAT_VERSION));
        assertEquals("Updated-Test-File", scan(sample).getThreat().getName());
    }

    @Test
    public void sameVersionIsSkipped() throws Exception {
        int current = sdbVersion();
        // The catalog names a file that does not exist. The update can only succeed if it skips
        // the download, because a missing file fails with RESULT_UPDATE_FAILED_IN_DATDL in
        // failuresReportWhereTheUpdateStopped.
        catalog("catalog.txt", current, "absent.dat");
        update("catalog.txt").await(UpdateObserver.RESULT_SUCCEEDED, UpdateState.STATUS_SUCCEEDED);
        assertEquals(current, sdbVersion());
    }

    @Test
    public void failuresReportWhereTheUpdateStopped() throws Exception {
        int current = sdbVersion();
        int failedInConnected = UpdateObserver.RESULT_UPDATE_FAILED_IN_CONNECTED;
        int failedInDatdl = UpdateObserver.RESULT_UPDATE_FAILED_IN_DATDL;
        // A missing catalog gets a 404, which ends the update in the connected stage.
        update("absent.txt").await(failedInConnected, UpdateState.STATUS_FAILED);

        catalog("missing-file.txt", current + 1, "absent.dat");
        // The catalog is found, but the database file it names gets a 404, so the failure moves on
        // to the download stage.
        update("missing-file.txt").await(failedInDatdl, UpdateState.STATUS_FAILED);

        // The file's own version must be the one the catalog names.
        catalog("other-version.txt", current + 1, "sdb.dat");
        database("sdb.dat", current + 2, "");
        update("other-version.txt").await(failedInDatdl, UpdateState.STATUS_FAILED);

        server.close();
        // Once the server is stopped, fetching the catalog fails in the connected stage. None of
        // the four failures changed the installed version.
        update("other-version.txt").await(failedInConnected, UpdateState.STATUS_FAILED);
        assertEquals(current, sdbVersion());

        // A task without an observer shows the failure in its state.
        UpdateTask task = TestSdk.virusScan().update(null);
        // The URL property still points at the stopped server. The loop polls every 10 ms, up to
        // 1000 times, until FAILED shows up without any callback.
        for (int i = 0; i < 1000 && task.getState().getStatus() != UpdateState.STATUS_FAILED; i++) {
            Thread.sleep(10);
        }
        assertEquals(UpdateState.STATUS_FAILED, task.getState().getStatus());

        // A port out of range fails before any stage is reported.
        updateFrom("http://localhost:70000/catalog.txt").await(failedInConnected, UpdateState.STATUS_FAILED);
    }

    @Test
    public void updateWithoutDatabaseUrlCompletesWhileLogging() throws Exception {
        // Logging is switched on only for this test; the finally block resets it so later tests
        // run without it.
        Logger2.setLogger(new AndroidLogger());
        try {
            assertTrue("update did not complete", updateFrom(null).completed.await(60, TimeUnit.SECONDS));
        } finally {
            Logger2.setLogger(null);
        }
    }

    @Test
    public void cancelDuringSlowDownload() throws Exception {
        int current = sdbVersion();
        catalog("catalog.txt", current + 1, "sdb.dat");
        // The forty NUL characters each become "# padding line\n", adding 40 × 15 = 600 bytes.
        // That is about ten more 64-byte pieces at 100 ms each, long enough to cancel
        // mid-download.
        database("sdb.dat", current + 1, new String(new char[40]).replace("\0", "# padding line\n"));
        server.setDelay(100);

        Updates updates = update("catalog.txt");
        UpdateState state = updates.task.getState();
        // Waits until bytes have actually arrived, with DOWNLOADING as the status and progress
        // above 0, so the cancel hits a download in progress.
        for (int i = 0; i < 500 && (state.getStatus() != UpdateState.STATUS_DOWNLOADING
                || state.getProgress() == 0); i++) {
            Thread.sleep(10);
        }
        assertEquals(UpdateState.STATUS_DOWNLOADING, state.getStatus());
        assertTrue(state.getProgress() < 1);
        updates.task.cancel();
        updates.await(UpdateObserver.RESULT_CANCELED, UpdateState.STATUS_CANCELED);
        // onCompleted ran while the task was still CANCELING; CANCELED is set afterwards.
        assertEquals(UpdateState.STATUS_CANCELING, updates.statusAtCompletion);
        assertEquals(current, sdbVersion());
    }

    private static Properties properties() {
        return TestSdk.virusScan().getProperties();
    }

    /**
     * Takes the part after the first '.', e.g. "1.1000" gives 1000. A non-numeric tail throws
     * NumberFormatException.
     */
    private static int sdbVersion() {
        String version = properties().getString(Properties.KEY_DAT_VERSION);
        return Integer.parseInt(version.substring(version.indexOf('.') + 1));
    }

    private void catalog(String name, int version, String file) throws Exception {
        // The catalog is two lines, version=<n> and file=<name>, written under www/ so the server
        // serves it.
        TestSdk.write(new File(folder.getRoot(), "www/" + name), "version=" + version + "\nfile=" + file + "\n");
    }

    /** The initial database (its EICAR record) at another version, with more lines. */
    private void database(String name, int version, String more) throws Exception {
        // Reads the initial database by a path relative to the working directory, so tests must
        // run from the module folder. The database's "sdb=1000" text is replaced with the chosen
        // version; e.g. 1001 gives "sdb=1001". If that text is missing, the version stays
        // unchanged.
        String initial = new String(Files.readAllBytes(Paths.get("src/main/assets/vsm_init_dru.dat")),
                StandardCharsets.UTF_8);
        TestSdk.write(new File(folder.getRoot(), "www/" + name),
                initial.replace("sdb=1000", "sdb=" + version) + "\n" + more + "\n");
    }

    private static ScanResult scan(File file) throws Exception {
        TestSdk.Observer observer = new TestSdk.Observer();
        TestSdk.virusScan().scan(new ScanPath(file.getPath()), observer);
        // A single file yields one result, so the first entry is taken. A scan that reports
        // nothing throws IndexOutOfBoundsException here.
        return observer.await().results.get(0);
    }

    private Updates update(String catalog) {
        return updateFrom(server.url(catalog));
    }

    private static Updates updateFrom(String url) {
        // The URL stays stored in the shared engine after the test, and a null URL is stored as
        // given.
        properties().setString("com.intel.security.vsm.sd.ur", url);
        Updates updates = new Updates();
        // The task is assigned only after update() returns. A completion that arrives before that
        // finds task null and leaves statusAtCompletion at -1.
        updates.task = TestSdk.virusScan().update(updates);
        return updates;
    }

    private static final class Updates implements UpdateObserver {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch completed = new CountDownLatch(1);
        volatile UpdateTask task;
        /**
         * MIN_VALUE marks that onCompleted has not run yet.
         */
        volatile int result = Integer.MIN_VALUE;
        volatile int statusAtCompletion = -1;

        @Override
        public void onStarted() {
            started.countDown();
        }

        @Override
        public void onCompleted(int value) {
            result = value;
            if (null != task) {
                statusAtCompletion = task.getState().getStatus();
            }
            completed.countDown();
        }

        void await(int expectedResult, int expectedStatus) throws InterruptedException {
            assertTrue("update did not complete", completed.await(60, TimeUnit.SECONDS));
            assertEquals(expectedResult, result);
            // The final status may be set just after onCompleted.
            for (int i = 0; i < 100 && task.getState().getStatus() != expectedStatus; i++) {
                Thread.sleep(10);
            }
            assertEquals(expectedStatus, task.getState().getStatus());
        }
    }
}
