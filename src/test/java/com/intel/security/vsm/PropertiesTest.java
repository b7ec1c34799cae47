/*
 * Checks the properties store of a fresh VirusScanImpl. Typed values read back as they were set,
 * and some keys start with defaults. Keys it does not know are rejected with
 * IllegalArgumentException. Each test gets its own instance, because the field is set per test
 * object.
 */
package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.security.Properties;
import com.intel.security.vsm.sdk.internal.VirusScanImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {

    /**
     * JUnit builds a new test object for each test, so every test reads from its own
     * VirusScanImpl.
     */
    private final Properties properties =
            new VirusScanImpl(RuntimeEnvironment.getApplication()).getProperties();

    @Test
    public void typedValuesAreKept() {
        // The file real-time switch starts off.
        assertFalse(properties.getBoolean("com.intel.security.real.time.scan.file"));
        properties.setBoolean("com.intel.security.real.time.scan.file", true);
        assertTrue(properties.getBoolean("com.intel.security.real.time.scan.file"));

        // The cloud connect timeout defaults to 10000.
        assertEquals(10000, properties.getInt(Properties.KEY_CLOUD_SCAN_CONNECT_TIMEOUT));
        properties.setInt(Properties.KEY_CLOUD_SCAN_CONNECT_TIMEOUT, 500);
        assertEquals(500, properties.getInt(Properties.KEY_CLOUD_SCAN_CONNECT_TIMEOUT));

        // 1L << 40 is 1099511627776, beyond int range, so reading it back checks that the full
        // long is kept.
        properties.setLong("com.intel.security.vsm.test.long", 1L << 40);
        assertEquals(1L << 40, properties.getLong("com.intel.security.vsm.test.long"));

        properties.setString(Properties.KEY_DAT_VERSION, "1.2");
        assertEquals("1.2", properties.getString(Properties.KEY_DAT_VERSION));
    }

    @Test
    public void overriddenKeysReadBackWhatWasSet() {
        // This key reads "0" before anything is set.
        assertEquals("0", properties.getString("com.intel.security.vsm.aa"));
        properties.setString("com.intel.security.vsm.sd.ur", "http://127.0.0.1/sdb");
        assertEquals("http://127.0.0.1/sdb", properties.getString("com.intel.security.vsm.sd.ur"));
    }

    @Test
    public void unknownKeysAreRefused() {
        // Reads of every type, and a write, must each reject the unknown key.
        for (Runnable get : new Runnable[] {
                () -> properties.getBoolean("no.such.key"),
                () -> properties.getInt("no.such.key"),
                () -> properties.getLong("no.such.key"),
                () -> properties.getString("no.such.key"),
                () -> properties.setBoolean("no.such.key", true)}) {
            try {
                get.run();
                // fail throws an AssertionError, which the catch below does not swallow, so any
                // call that accepts the key fails the test.
                fail("unknown key accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
