package com.intel.security.example;

import android.content.Context;

import com.intel.security.SecurityContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The host app's part, with Robolectric as the Android host: it hands the SDK a licence file and a
 * callback and prints what comes back. Run it with the README's start command; the licence file is
 * -Dlicense=PATH (an empty file when none is given).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = System.getProperty("license");
        File license = null != path && !path.isEmpty() ? new File(path) : File.createTempFile("license", ".dat");
        System.out.println("Licence file: " + license + " (" + Files.size(license.toPath()) + " bytes)");
        try (InputStream in = new FileInputStream(license)) {
            SecurityContext.initialize(context, in,
                    () -> System.out.println("Initialized: the virus scan service is ready"));
            System.out.println("Virus scan service: "
                    + SecurityContext.getService(context, SecurityContext.VIRUS_SCAN));
        } catch (IllegalArgumentException e) {
            System.out.println("Refused: " + e.getMessage());
        }
        System.out.println("Initialized: " + SecurityContext.isInitialized(context));
    }
}
