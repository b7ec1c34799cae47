package com.intel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.intel.security.vsm.sdk.internal.Framework;
import com.intel.security.vsm.sdk.internal.Module;
import com.intel.security.vsm.sdk.internal.VirusScanImpl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The framework is one per process: the refusal runs first, while nothing is registered, then the
 * framework is initialized behind the licence.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityContextTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void a_unreadableLicenceIsRefused() {
        AtomicBoolean called = new AtomicBoolean();
        try {
            SecurityContext.initialize(context, new ByteArrayInputStream("sdb_url=x".getBytes()),
                    () -> called.set(true));
            fail("licence accepted");
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid license", e.getMessage());
        }
        assertFalse(called.get());
        assertFalse(SecurityContext.isInitialized(context));
        assertNull(SecurityContext.getService(context, SecurityContext.VIRUS_SCAN));
    }

    @Test
    public void b_frameworkHoldsTheVirusScanService() {
        VirusScanImpl virusScan = new VirusScanImpl(context);
        AtomicBoolean initialized = new AtomicBoolean();
        Framework.InitListener listener = () -> initialized.set(true);
        Framework.getInstance(context).initialize2(new Module() {
            @Override
            public Collection<Object> getChildren() {
                return new ArrayList<Object>(Arrays.asList(virusScan, listener));
            }

            @Override
            public String resolveAlias(String key) {
                return null;
            }
        });
        assertTrue(initialized.get());
        assertTrue(Framework.getInstance(context).isInitialized());
        assertSame(virusScan, SecurityContext.getService(context, SecurityContext.VIRUS_SCAN));
    }
}
