/*
 * Points the virus scan's cloud settings at a local CloudServer stub and installs apps whose APK
 * hashes the stub can list as bad. It then checks what reaches each ScanResult: the threat name
 * and variant, the clean or risky category and the cloud error code. The last test counts the
 * stub's requests to see which technologies each ScanStrategy runs. Each setting changed through
 * set has its prior value saved, and tearDown writes it back and restores the network and server.
 */
package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.intel.security.Properties;
import com.intel.security.stubs.CloudServer;
import com.intel.security.vsm.content.ScanApplication;
import com.intel.security.vsm.content.ScanCombination;
import com.intel.security.vsm.content.ScanPath;
import com.intel.security.vsm.content.ScanSource;
import com.intel.security.vsm.sdk.internal.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudScanTest {

    /**
     * Prefix of the cloud settings in Properties; set prepends it to the short keys, which are
     * used as they stand.
     */
    private static final String KEY = "com.intel.security.vsm.cc.ss.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudServer server;
    private final Map<String, String> saved = new HashMap<>();
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        // The stub is built with the same header name and key that setUp stores under "ak" and
        // "kk", so requests signed with them are accepted.
        server = new CloudServer("X-Test-Mac", "secret");
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so tearDown can restore it after a test removes the network.
        network = connectivity.getActiveNetworkInfo();
        // The host app names its version in the request, as an app on a device does.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0";
        set("ur", server.url());
        set("ak", "X-Test-Mac");
        set("kk", "secret");
        set("aa.nn", "X-Test-Api-Name");
        set("aa.nn.vv", "APP");
        set("aa.vv", "X-Test-Api");
        set("aa.vv.vv", "2");
    }

    @After
    public void tearDown() {
        // Writes back each saved prior value, so the next test starts from the settings that
        // existed before setUp.
        Properties properties = TestSdk.virusScan().getProperties();
        for (Map.Entry<String, String> e : saved.entrySet()) {
            properties.setString(e.getKey(), e.getValue());
        }
        // Restores the network that cloudErrorsReachTheResult may have set to null.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        server.close();
    }

    private void set(String key, String value) {
        Properties properties = TestSdk.virusScan().getProperties();
        // putIfAbsent keeps only the first prior value: after set("kk", "wrong") and set("kk",
        // "secret"), the saved value is still the one from before setUp's set("kk", "secret"), not
        // either later value.
        saved.putIfAbsent(KEY + key, properties.getString(KEY + key));
        properties.setString(KEY + key, value);
    }

    /** Installs an app and returns its APK's SHA-256 hash. */
    private String install(String pkg, String apkContent) throws Exception {
        File apk = TestSdk.install(new File(folder.getRoot(), pkg + ".apk"), pkg, apkContent, 0);
        // The hash is of the APK file's bytes, the same value passed to server.bad to list an app.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
        // BigInteger with signum 1 reads the digest as positive, and %064x pads to 64 hex digits,
        // keeping leading zeros that BigInteger would drop.
        return String.format("%064x", new BigInteger(1, digest));
    }

    private ScanResult scan(String pkg) throws Exception {
        TestSdk.Observer observer = new TestSdk.Observer();
        TestSdk.virusScan().scan(new ScanApplication(pkg), observer);
        observer.await();
        // Every scan must succeed as a whole and yield exactly one result, whatever the cloud
        // error inside it.
        assertEquals(ScanObserver.RESULT_SUCCEEDED, observer.result);
        assertEquals(pkg, 1, observer.results.size());
        return observer.results.get(0);
    }

    private static int cloudError(ScanResult result) {
        // The cloud outcome is stored in the result's metadata as an Integer.
        return (Integer) result.getMeta(ScanResult.CLOUD_SCAN_ERROR);
    }

    @Test
    public void listedAppIsRiskyOthersClean() throws Exception {
        // The stub answers "Android.FakeBank.A", which the result shows split at the last dot:
        // name "Android.FakeBank", variant "A".
        server.bad(install("com.example.cloud.bad", "PK bad"), "Android.FakeBank.A", Threat.TYPE_TROJAN);
        install("com.example.cloud.good", "PK good");

        ScanResult bad = scan("com.example.cloud.bad");
        assertEquals(ScanResult.CATEGORY_RISKY, bad.getCategory());
        assertEquals("Android.FakeBank", bad.getThreat().getName());
        assertEquals("A", bad.getThreat().getVariant());
        assertEquals(Threat.TYPE_TROJAN, bad.getThreat().getType());
        assertEquals(ScanResult.CLOUD_SCAN_SUCCEED, cloudError(bad));

        ScanResult good = scan("com.example.cloud.good");
        assertEquals(ScanResult.CATEGORY_CLEAN, good.getCategory());
        assertEquals(ScanResult.CLOUD_SCAN_SUCCEED, cloudError(good));

        // The request's calling code: a phone on a network in Guinea (MCC 611) gives Guinea's.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("61101");
        assertEquals("+224", DeviceUtils.getCountryCode(context));
    }

    @Test
    public void emptiedServerSettingsKeepTheLastServer() throws Exception {
        install("com.example.cloud.keep", "PK keep");
        assertEquals(ScanResult.CLOUD_SCAN_SUCCEED, cloudError(scan("com.example.cloud.keep")));
        // The URL and MAC key change only when every server setting is given.
        set("ur", "");
        set("kk", "");
        // The second scan still gets CLOUD_SCAN_SUCCEED, so the stub is still the server in use.
        assertEquals(ScanResult.CLOUD_SCAN_SUCCEED, cloudError(scan("com.example.cloud.keep")));
    }

    @Test
    public void cloudErrorsReachTheResult() throws Exception {
        install("com.example.cloud.err", "PK err");

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the result carries CLOUD_SCAN_ERROR_NO_NETWORK.
        assertEquals(ScanResult.CLOUD_SCAN_ERROR_NO_NETWORK, cloudError(scan("com.example.cloud.err")));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        set("kk", "wrong");
        // The wrong key makes the exchange fail with CLOUD_SCAN_ERROR_NO_VALID_RESPONSE.
        assertEquals(ScanResult.CLOUD_SCAN_ERROR_NO_VALID_RESPONSE, cloudError(scan("com.example.cloud.err")));
        set("kk", "secret");

        // The stub replies without a response body it can give, and the result shows
        // CLOUD_SCAN_ERROR_PARSE_RESPONSE_FAILED.
        server.withoutResponse = true;
        assertEquals(ScanResult.CLOUD_SCAN_ERROR_PARSE_RESPONSE_FAILED, cloudError(scan("com.example.cloud.err")));

        // With the stub closed, the connection attempt ends in CLOUD_SCAN_ERROR_CONNECT_TIMEOUT.
        server.close();
        assertEquals(ScanResult.CLOUD_SCAN_ERROR_CONNECT_TIMEOUT, cloudError(scan("com.example.cloud.err")));
    }

    @Test
    public void strategyChoosesTechnologies() throws Exception {
        // A file and an app only the engine finds (EICAR), an app only the cloud lists.
        File file = TestSdk.write(folder.newFile("eicar.txt"), TestSdk.EICAR);
        install("com.example.tech.engine", "PK " + TestSdk.EICAR);
        server.bad(install("com.example.tech.cloud", "PK listed"), "Android.Listed.C", Threat.TYPE_PUP);
        ScanCombination items = () -> Arrays.asList(new ScanPath(file.getPath()),
                new ScanApplication("com.example.tech.engine"), new ScanApplication("com.example.tech.cloud"));

        // Signatures only: no request reaches the stub, the engine names EICAR in both the file
        // and the engine app, and the cloud-listed app is clean.
        TestSdk.Observer signatures = scan(items, source -> ScanStrategy.TECHNOLOGY_SIGNATURES, 0);
        assertEquals("EICAR-Test-File", signatures.resultFor("eicar.txt").getThreat().getName());
        assertEquals("EICAR-Test-File", signatures.resultFor("tech.engine").getThreat().getName());
        assertEquals(ScanResult.CATEGORY_CLEAN, signatures.resultFor("tech.cloud").getCategory());

        // Cloud only: one request covers both apps, the file gets no result at all, and the EICAR
        // app comes back clean.
        TestSdk.Observer cloud = scan(items, source -> ScanStrategy.TECHNOLOGY_CLOUD, 1);
        assertNull(cloud.resultFor("eicar.txt"));
        assertEquals(ScanResult.CATEGORY_CLEAN, cloud.resultFor("tech.engine").getCategory());
        assertEquals("Android.Listed", cloud.resultFor("tech.cloud").getThreat().getName());

        // With no technology, nothing is reported and the stub sees no request.
        assertTrue(scan(items, source -> ScanStrategy.TECHNOLOGY_NONE, 0).items.isEmpty());

        // A null strategy behaves like TECHNOLOGY_ALL here: one cloud request for the two apps,
        // the engine hit on the file and the cloud listing both reported.
        for (ScanStrategy both : new ScanStrategy[] {source -> ScanStrategy.TECHNOLOGY_ALL, null}) {
            TestSdk.Observer all = scan(items, both, 1);
            assertEquals("EICAR-Test-File", all.resultFor("eicar.txt").getThreat().getName());
            assertEquals("Android.Listed", all.resultFor("tech.cloud").getThreat().getName());
            // The cloud (cost 10) clearing an app outranks the engine's (cost 0) hit on it.
            assertEquals(ScanResult.CATEGORY_CLEAN, all.resultFor("tech.engine").getCategory());
        }
    }

    /** Scans with a strategy; the cloud server must get the given number of requests. */
    private TestSdk.Observer scan(ScanSource source, ScanStrategy strategy, int requests) throws Exception {
        // Counts only the requests made during this scan by taking the difference in the stub's
        // counter.
        int before = server.requests.get();
        TestSdk.Observer observer = new TestSdk.Observer();
        TestSdk.virusScan().scan(source, strategy, observer);
        observer.await();
        assertEquals(requests, server.requests.get() - before);
        return observer;
    }
}
