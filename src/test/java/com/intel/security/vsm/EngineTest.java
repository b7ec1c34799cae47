/*
 * Checks that starting the scan SDK through TestSdk.virusScan() leaves a data version and a
 * non-empty engine version in its properties.
 */
package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.intel.security.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void startInstallsTheInitialDatabaseAndWritesItsVersions() {
        Properties properties = TestSdk.virusScan().getProperties();
        // 1.1000, or a later version that UpdateTest installed before this test ran
        assertTrue(properties.getString(Properties.KEY_DAT_VERSION).matches("1\\.1\\d{3}"));
        // The engine version is only required to be non-empty, because its exact value is not
        // fixed by this test.
        assertNotEquals("", properties.getString(Properties.KEY_MCS_VERSION));
    }
}
