/*
 * The three tests share one process-wide framework, and their prefixes fix the run order. The
 * first feeds a licence that is refused and checks that nothing was set up. The second registers a
 * PackageOasScan, sends a package-added broadcast and sees it handed to EventPostponer. It then
 * brings the framework up through initialize2 and waits for the postponed scan to report the EICAR
 * app. The third relies on the framework already being up: changed and replaced broadcasts are
 * scanned at once, and a removed package starts no scan.
 */
package com.intel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.intel.security.vsm.ScanResult;
import com.intel.security.vsm.TestSdk;
import com.intel.security.vsm.sdk.internal.Framework;
import com.intel.security.vsm.sdk.internal.Module;
import com.intel.security.vsm.sdk.internal.PackageOasScan;
import com.intel.security.vsm.sdk.internal.ReceiverRegistry;
import com.intel.security.vsm.sdk.internal.Service;
import com.intel.security.vsm.sdk.internal.VirusScanImpl;
import com.zenrivio.framework.EventPostponer;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The framework is one per process: the refusal runs first, while nothing is registered; a package
 * broadcast is then postponed until the framework is initialized behind the licence; after that
 * broadcasts are handled at once.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityContextTest {

    /**
     * Gives each test fresh files for the installed APKs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void a_unreadableLicenceIsRefused() {
        // Records whether the init callback ran; a refused licence must not run it.
        AtomicBoolean called = new AtomicBoolean();
        try {
            // The stream holds text the SDK does not take as a licence, so initialize must throw
            // IllegalArgumentException with the message "Invalid license".
            SecurityContext.initialize(context, new ByteArrayInputStream("sdb_url=x".getBytes()),
                    () -> called.set(true));
            // Reached only when initialize returned normally.
            fail("licence accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid license", e.getMessage());
        }
        // After the refusal the callback has not run, the context is not initialized and no virus
        // scan service is registered.
        assertFalse(called.get());
        assertFalse(SecurityContext.isInitialized(context));
        assertNull(SecurityContext.getService(context, SecurityContext.VIRUS_SCAN));
    }

    /** Sends a package broadcast to the manifest's receiver, as the system would. */
    private void broadcast(String action, String pkg) {
        // The package: URI carries the package name the same way the system's package broadcasts
        // do.
        Intent intent = new Intent(action, Uri.parse("package:" + pkg));
        // Each manifest receiver that matches gets its own explicit copy of the intent, so it
        // reaches that class directly.
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            context.sendBroadcast(new Intent(intent).setClassName(context, receiver.activityInfo.name));
        }
        // Robolectric queues broadcasts on the main looper; idling it runs them before the test
        // inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PackageOasScan packageScan(TestSdk.Observer observer) {
        // Enabled, given the observer and registered so the broadcast reaches it; each test
        // unregisters it in a finally block.
        PackageOasScan scan = new PackageOasScan(context, TestSdk.virusScan());
        scan.enable();
        scan.setScanObserver(observer);
        ReceiverRegistry.register(scan);
        return scan;
    }

    @Test
    public void b_frameworkHoldsTheServiceAndDeliversPostponedBroadcasts() throws Exception {
        // The APK holds the EICAR test content, so the engine rates the app risky.
        TestSdk.install(folder.newFile("added.apk"), "com.example.added", TestSdk.EICAR, 0);
        TestSdk.Observer observer = new TestSdk.Observer();
        PackageOasScan scan = packageScan(observer);
        try {
            broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.added");
            // With the framework not yet up, the receiver starts EventPostponer rather than
            // scanning, and the test picks up that service intent.
            Intent postponed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(EventPostponer.class.getName(), postponed.getComponent().getClassName());
            // The count is still 1, so no scan has completed yet.
            assertEquals(1, observer.completed.getCount());
            // The system starts the service; it holds the broadcast until the framework is up.
            Robolectric.buildService(EventPostponer.class, postponed).create().startCommand(0, 1);

            // Registered as a module child, so getService must return this very instance
            // afterwards.
            VirusScanImpl virusScan = new VirusScanImpl(context);
            AtomicBoolean initialized = new AtomicBoolean();
            // Also a child; initialize2 is expected to call it once initialization is done.
            Framework.InitListener listener = () -> initialized.set(true);
            // Another thread looking a service up while it initializes gets it initialized.
            AtomicBoolean ready = new AtomicBoolean();
            AtomicBoolean foundReady = new AtomicBoolean();
            CountDownLatch found = new CountDownLatch(1);
            // While this service initializes, it starts a thread that looks itself up. It then
            // waits up to 500 ms for that thread before setting ready. If findService blocks until
            // initialize returns, the thread reads ready as true. If it does not block, the thread
            // finishes inside the wait and reads false.
            Service slow = new Service() {
                @Override
                public String getName() {
                    return "test.slow";
                }

                @Override
                public void initialize() {
                    new Thread(() -> {
                        Framework.getInstance(context).findService("test.slow");
                        foundReady.set(ready.get());
                        found.countDown();
                    }).start();
                    try {
                        found.await(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                    ready.set(true);
                }
            };
            // The module's children mix a scan service, a plain Service and an init listener;
            // resolveAlias returns null, so there are no aliases.
            Framework.getInstance(context).initialize2(new Module() {
                @Override
                public Collection<Object> getChildren() {
                    return new ArrayList<Object>(Arrays.asList(virusScan, slow, listener));
                }

                @Override
                public String resolveAlias(String key) {
                    return null;
                }
            });
            assertTrue(initialized.get());
            // Five seconds lets the lookup thread finish after initialize released it.
            assertTrue(found.await(5, TimeUnit.SECONDS));
            assertTrue(foundReady.get());
            assertSame(virusScan, SecurityContext.getService(context, SecurityContext.VIRUS_SCAN));

            // The postponed broadcast is only scanned now that the framework is up; this waits for
            // that scan.
            observer.await();
            assertEquals("com.example.added", observer.items.get(0).toString());
            assertEquals(ScanResult.CATEGORY_RISKY, observer.results.get(0).getCategory());
        } finally {
            // Unregisters even when an assertion fails, so the receiver does not outlive the test.
            ReceiverRegistry.unregister(scan);
        }
    }

    @Test
    public void c_packageBroadcastsAreScannedOnceTheFrameworkIsUp() throws Exception {
        TestSdk.install(folder.newFile("changed.apk"), "com.example.changed", "clean", 0);
        // Both actions must trigger a scan right away, since the second test has already brought
        // the framework up.
        for (String action : new String[] {Intent.ACTION_PACKAGE_CHANGED, Intent.ACTION_PACKAGE_REPLACED}) {
            TestSdk.Observer observer = new TestSdk.Observer();
            PackageOasScan scan = packageScan(observer);
            try {
                broadcast(action, "com.example.changed");
                observer.await();
                // The action is the message, so a failure names the broadcast that was not
                // scanned.
                assertEquals(action, "com.example.changed", observer.items.get(0).toString());
                assertEquals(ScanResult.CATEGORY_CLEAN, observer.results.get(0).getCategory());
            } finally {
                ReceiverRegistry.unregister(scan);
            }
        }
        TestSdk.Observer removed = new TestSdk.Observer();
        PackageOasScan scan = packageScan(removed);
        // Unregistered straight after idling, because no scan is awaited for a removal.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.changed");
        ReceiverRegistry.unregister(scan);
        // The started count is still 1, so a removed package starts no scan.
        assertEquals(1, removed.started.getCount());
    }
}
