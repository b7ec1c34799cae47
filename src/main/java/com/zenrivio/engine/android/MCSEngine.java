/*
 * Builds an Android scan engine on top of MCSEngineBase and adds scanning of an installed app by
 * its package name. buildEnvAtoms reads platform build properties by reflection and passes them,
 * together with the caller's attributes, to the base constructor. scanPackage first scans each
 * signing certificate for a trust verdict and returns an empty result as soon as one is reported
 * clean. Otherwise it scans the APK file itself, adding a HASH_FILEID built from file metadata
 * when the caller gave no hash. Package scanning needs the Context passed to the two-argument
 * constructor.
 */
package com.zenrivio.engine.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.ConfigEnvAtom;
import com.zenrivio.engine.EngineException;
import com.zenrivio.engine.Infection;
import com.zenrivio.engine.MCSEngineBase;
import com.zenrivio.engine.ScanOptions;
import com.zenrivio.engine.ScanResult;

import java.io.File;

public class MCSEngine extends MCSEngineBase {
    private Context context;
    private PackageManager packageManager;

    /**
     * These four helpers read a public static field, or call a public static method with no
     * arguments, by name. Any failure, such as a missing member or a value of another type, is
     * swallowed and gives null, so the caller skips that entry.
     */
    static private String getStaticString(Class<?> type, String name) {
        String ret = null;
        try { ret = (String)type.getField(name).get(null); } catch (Exception e) {}
        return ret;
    }

    static private Integer  getStaticInteger(Class<?> type, String name) {
        Integer ret = null;
        try { ret = (Integer)type.getField(name).get(null); } catch (Exception e) {}
        return ret;
    }

    static private Long  getStaticLong(Class<?> type, String name) {
        Long ret = null;
        try { ret = (Long)type.getField(name).get(null); } catch (Exception e) {}
        return ret;
    }

    static private String getStaticStringResult(Class<?> type, String name) {
        String ret = null;
        try { ret = (String)type.getMethod(name).invoke(null); } catch (Exception e) {}
        return ret;
    }

    /**
     * Returns a 26-slot array filled from the start. PLATFORM_TYPE is always added, then up to 24
     * build values, each only when reflection finds it, so at most 25 slots are used and the rest
     * stay null.
     */
    static private ConfigEnvAtom[] buildEnvAtoms() {
        ConfigEnvAtom buf[] = new ConfigEnvAtom[26];
        int cnt = 0;
        String value;
        Integer ivalue;
        Long lvalue;

        buf[cnt++] = new ConfigEnvAtom("PLATFORM_TYPE", "android");

        value = getStaticString(Build.VERSION.class, "CODENAME");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_VER_CODENAME", value);
        value = getStaticString(Build.VERSION.class, "INCREMENTAL");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_VER_INCREMENTAL", value);
        value = getStaticString(Build.VERSION.class, "RELEASE");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_VER_RELEASE", value);
        // SDK_INT and TIME are numeric, so they are stored as their decimal text.
        ivalue = getStaticInteger(Build.VERSION.class, "SDK_INT");
        if (ivalue != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_VER_SDK_INT", ivalue.toString());

        value = getStaticString(Build.class, "BOARD");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_BOARD", value);
        value = getStaticString(Build.class, "BOOTLOADER");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_BOOTLOADER", value);
        value = getStaticString(Build.class, "BRAND");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_BRAND", value);
        value = getStaticString(Build.class, "CPU_ABI");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_CPU_ABI", value);
        value = getStaticString(Build.class, "CPU_ABI2");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_CPU_ABI2", value);
        value = getStaticString(Build.class, "DEVICE");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_DEVICE", value);
        value = getStaticString(Build.class, "DISPLAY");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_DISPLAY", value);
        value = getStaticString(Build.class, "FINGERPRINT");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_FINGERPRINT", value);
        value = getStaticString(Build.class, "HARDWARE");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_HARDWARE", value);
        value = getStaticString(Build.class, "HOST");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_HOST", value);
        value = getStaticString(Build.class, "ID");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_ID", value);
        value = getStaticString(Build.class, "MANUFACTURER");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_MANUFACTURER", value);
        value = getStaticString(Build.class, "MODEL");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_MODEL", value);
        value = getStaticString(Build.class, "PRODUCT");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_PRODUCT", value);
        value = getStaticString(Build.class, "SERIAL");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_SERIAL", value);
        value = getStaticString(Build.class, "TAGS");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_TAGS", value);
        lvalue = getStaticLong(Build.class, "TIME");
        if (lvalue != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_TIME", lvalue.toString());
        value = getStaticString(Build.class, "TYPE");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_TYPE", value);
        value = getStaticString(Build.class, "USER");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_USER", value);
        value = getStaticStringResult(Build.class, "getRadioVersion");
        if (value != null)
            buf[cnt++] = new ConfigEnvAtom("BLD_RADIO_VERSION", value);

        return buf;
    }

    /**
     * Takes no Context, so scanPackage on an instance built here throws EngineException.
     */
    public MCSEngine(ConfigAtom[] attrs) throws EngineException {
        super(attrs, buildEnvAtoms());
    }

    /**
     * Keeps the application context rather than the one given. With a null context both fields
     * stay null, and scanPackage throws.
     */
    public MCSEngine(Context context, ConfigAtom[] attrs) throws EngineException {
        super(attrs, buildEnvAtoms());
        if (context != null) {
            this.context = context.getApplicationContext();
            this.packageManager = context.getPackageManager();
        }
    }

    /**
     * Returns either an empty infection list, when a signing certificate is reported clean, or the
     * result of scanning the APK file. It is synchronized, so calls on one engine run one at a
     * time.
     */
    public synchronized ScanResult scanPackage(String packageName, ConfigAtom[] attrs, MCSEngineBase.ScanCB scanCallback, ScanOptions options)
        throws EngineException {
        PackageInfo pkgInfo;
        ScanResult result;

        if (this.context == null)
            throw new EngineException(2130706433, "Android application context is not passedvia constructor of MCSEngine");

        try {
            // GET_SIGNATURES fills pkgInfo.signatures for the trust check below. An unknown
            // package name becomes an EngineException.
            pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new EngineException(2130706434, "Invalid Android package name is given");
        }

        result = null;
        // Each certificate's bytes are scanned as data with purpose MCS_PURPOSE_TRUST and
        // SCAN_VDMASK 0. A scan that throws is ignored, so the next certificate is still tried.
        // The first result holding an MCS_VTYPE_CLEAN entry ends the method, returning no
        // infections and that result's profiles.
        for (Signature sig: pkgInfo.signatures) {
            byte[] bytes = sig.toByteArray();
            try {
                result = this.scanData(bytes, new ConfigAtom[] {
                        new ConfigAtom(SCAN_VDMASK, new Long(0)),
                        new ConfigAtom(SCANPURPOSE, MCS_PURPOSE_TRUST), }, null, options);
            } catch (EngineException e) {
                // Ignore
            }
            if (result != null && result.getInfections() != null) {
                for (Infection inf: result.getInfections()) {
                    if (inf.getType() == MCS_VTYPE_CLEAN)
                        return new ScanResult(new Infection[0], result.getProfiles());
                }
            }
        }

        // If the caller already passes an MD5, SHA1, SHA256 or FILEID attribute with a non-null
        // value, it is kept and no identifier is generated.
        String apkPath = pkgInfo.applicationInfo.sourceDir;
        boolean cookieFound = false;
        if (attrs != null) {
            for (ConfigAtom atom: attrs) {
                if (atom != null &&
                    (atom.getName() == HASH_MD5 || atom.getName() == HASH_SHA1 ||
                     atom.getName() == HASH_SHA256 || atom.getName() == HASH_FILEID) &&
                    atom.getValue() != null) {
                    cookieFound = true;
                    break;
                }
            }
        }
        // The identifier is the hex of |lastModified × versionCode| followed by the hex of
        // |lastModified × length|, padded with '0' or cut to 32 characters. For lastModified 1000,
        // version 3 and length 4096, that is bb8 plus 3e8000, so bb83e8000 followed by 23 zeros.
        // The products can overflow a long and wrap.
        if (cookieFound == false) {
            File file = new File(apkPath);
            Integer ver = pkgInfo.versionCode;
            long lm = file.lastModified();
            long len = file.length();
            StringBuilder cookie = new StringBuilder(32);
            String prod1 = Long.toHexString(Math.abs(lm * ver));
            String prod2 = Long.toHexString(Math.abs(lm * len));
            cookie.append(prod1).append(prod2);
            for (int i = cookie.length(); i < 32; i++)
                cookie.append('0');
            if (cookie.length() > 32)
                cookie.delete(32, cookie.length());
            ConfigAtom cookieAtom = new ConfigAtom(HASH_FILEID, new String(cookie));

            // The identifier goes into a new, longer array, so the caller's array is left
            // unchanged.
            ConfigAtom newAtoms[];
            if (attrs == null) {
                newAtoms = new ConfigAtom[1];
                newAtoms[0] = cookieAtom;
            } else {
                newAtoms = new ConfigAtom[attrs.length + 1];
                System.arraycopy(attrs, 0, newAtoms, 0, attrs.length);
                newAtoms[attrs.length] = cookieAtom;
            }
            attrs = newAtoms;
        }

        // The APK path comes from the package's sourceDir and is scanned with the caller's
        // callback and options.
        return this.scanFile(apkPath, attrs, scanCallback, options);
    }
}
