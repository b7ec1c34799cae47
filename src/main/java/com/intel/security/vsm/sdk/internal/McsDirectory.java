/*
 * Builds, on the first call, the path of an "mcs" folder inside the app's data directory, ending
 * in a separator, and caches it, so later calls return that string whatever context is passed.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import java.io.File;

public class McsDirectory {

    private static final byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final String placeholder = null;

    private static String cachedDir = null;

    private static String unusedDir = null;

    public static synchronized String getDirectory(Context context) {
        if (null == cachedDir) {
            cachedDir = context.getApplicationInfo().dataDir + File.separator + "mcs" + File.separator;
        }
        return cachedDir;
    }

}
