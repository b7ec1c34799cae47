/*
 * Wraps java.io.File for existence, listing and deletion checks, and offers static helpers that
 * create directory paths and copy an asset or stream into a file. copyAsset opens the asset and
 * hands it to copyStream, which first calls makeDirs on the target directory. These helpers
 * swallow errors rather than report them.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class FileUtils {
    private static boolean initialized = false;
    private static String lastPath = "";
    private static boolean enabled = true;
    private static Object lock = new Object();

    private File file;

    public FileUtils(final String path) {
        this.file = new File(path);
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public String[] list() {
        return file.list();
    }

    public boolean delete() {
        return file.delete();
    }

    /**
     * Returns true when the file was missing or was deleted, and also when a SecurityException
     * stops the check; it returns false only when delete fails.
     */
    public static boolean deleteIfExists(final String fileName) {
        FileUtils file = new FileUtils(fileName);

        try {
            return !file.exists() || file.delete();
        } catch (SecurityException ex) {
        }

        file = null;
        return true;
    }

    private static void makeDir(final String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            try {
                dir.mkdir();
            } catch (SecurityException ex) {
            }
        }

        dir = null;
    }

    /**
     * Returns true only when the path already existed. Otherwise it creates each prefix that ends
     * before a '/', then the full path, one level per call, and returns false even on success; for
     * "a/b/c" it tries "a", "a/b" and then "a/b/c".
     */
    public static boolean makeDirs(final String path) {
        File dir = new File(path);
        if (dir.exists()) {
            return true;
        }

        int separatorIndex = 0;
        while (-1 != (separatorIndex = path.indexOf('/', separatorIndex))) {
            makeDir(path.substring(0, separatorIndex));
            separatorIndex++;
        }

        makeDir(path);

        dir = null;

        return false;
    }

    public static void copyAsset(final Context context, final String targetPath, final String targetName, final String assetName) {
        InputStream input = null;
        
        try {
            input = context.getResources().getAssets().open(assetName);
            copyStream(targetPath, targetName, input);
        } catch (Throwable ex) {
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
            }
        }
    }
    /**
     * An existing target is overwritten, since the output stream does not append; the input stream
     * is left open for the caller to close.
     */
    public static void copyStream(final String targetPath, final String targetName, final InputStream in) {
        FileOutputStream output = null;

        try {
            makeDirs(targetPath);
            
            output = new FileOutputStream(targetPath + File.separator + targetName);

            byte[] buffer = new byte[128];
            
            int length = 0;
            while ((length = in.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
        } catch (Throwable ex) {
            // cannot write file
        } finally {
            if(output != null) {
                try {
                    output.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
