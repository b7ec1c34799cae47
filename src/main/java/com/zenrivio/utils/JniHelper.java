/*
 * Loads a native library once, when the class is initialized, and exposes its file-inspection
 * calls.
 */
package com.zenrivio.utils;

import android.util.Log;

import com.intel.security.vsm.sdk.internal.Logger2;

/**
 * JNI helper methods. 
 *   
 */
public class JniHelper {
    static {
        // The system property can override the library name; the default is "jnihelper".
        String libName = System.getProperty("mfe.lib.jnihelper", "jnihelper");
        try {
            System.loadLibrary(libName);
        } catch(Throwable th) {
            if (Logger2.isLoggable("JniHelper", Log.ERROR)) {
               Logger2.info("JniHelper", "load " + libName, th);
            }
        }
    }
    public static native FileStat getFileStat(String path);
    public static native String resolveSymLink(String path);
}
