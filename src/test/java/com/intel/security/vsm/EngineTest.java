package com.intel.security.vsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.intel.security.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void startInstallsTheInitialDatabaseAndWritesItsVersions() {
        Properties properties = TestSdk.virusScan().getProperties();
        assertEquals("1.1000", properties.getString(Properties.KEY_DAT_VERSION));
        assertNotEquals("", properties.getString(Properties.KEY_MCS_VERSION));
    }
}
