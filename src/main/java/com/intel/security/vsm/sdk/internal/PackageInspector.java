/*
 * Builds AppInfo records for installed packages and for APK files, and caches them in
 * AppInfoDatabase under a fingerprint made from the file's size, modification time and path.
 * getAppInfo and getArchiveInfo look that fingerprint up first. A record that already has a
 * package name is reused as it is; otherwise the code computes the APK's SHA-256, the SHA-256 of
 * each classes*.dex entry and the version, plus hashes of the signers' public keys for installed
 * packages, and writes the record back. Installed packages are resolved to their APK through
 * PackageManager's sourceDir, so both routes end in the same file-based helpers.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility helper to provide information about package regardless of the marker.
 */
public class PackageInspector {

    private Context context;

    /**
     * @param context context.保存上下文
     */
    public PackageInspector(Context context) {
        // Keeps the application context so the inspector does not hold on to a shorter-lived
        // context passed in by the caller.
        this.context = context.getApplicationContext();
    }
    public AppInfo getAppInfo(String packageName) {
        AppInfo appInfo = null;
        // Null when the package is not installed, in which case the database lookup runs with a
        // null key.
        String uniqueHash = getUniqueHashForPackage(packageName);

        AppInfoDatabase database = AppInfoDatabase.getInstance(this.context);
        if (database != null) {
            appInfo = database.findByHash(uniqueHash);
        }

        if (appInfo == null) {
            appInfo = new AppInfo();
        }

        // A non-empty package name marks a complete cached record, so none of the hashes are
        // recomputed; a fresh AppInfo has no package name and is filled here.
        if (TextUtils.isEmpty(appInfo.getPackageName())) {
            appInfo.setPackageName(packageName);
            // Installed records carry no archive path; their APK is reached through the package
            // name instead.
            appInfo.setArchivePath(null);
            appInfo.setAppHash(getPackageFileHash(packageName));

            PackageInfo info = getPackageInfo(context, packageName);
            if (info != null) {
                appInfo.setVersionCode(info.versionCode);
            }
            appInfo.setDexHashes(getDexHashesForPackage(packageName));
            appInfo.setDevelopers(getSignatureHashes(packageName));
            appInfo.setUniqueHash(uniqueHash);

            if (database != null) {
                database.replace(appInfo);
            }
        }
        // Set on every return and after the database write, so a record taken from the cache also
        // comes back typed PACKAGE.
        appInfo.setType(AppInfo.SourceType.PACKAGE);

        return appInfo;
    }

    public AppInfo getArchiveInfo(String archiveFile) {
        AppInfo appInfo = null;
        String uniqueHash = getUniqueHashForPath(archiveFile);

        AppInfoDatabase database = AppInfoDatabase.getInstance(this.context);
        if (database != null) {
            appInfo = database.findByHash(uniqueHash);
        }

        if (appInfo == null) {
            appInfo = new AppInfo();
        }

        // Path and type are set before the cache check, so a cached record reports the file that
        // was just asked about.
        appInfo.setArchivePath(archiveFile);
        appInfo.setType(AppInfo.SourceType.ARCHIVEPACKAGE);

        // If the archive cannot be parsed, the package name stays empty, so the next call for this
        // file computes the hashes again.
        if (TextUtils.isEmpty(appInfo.getPackageName())) {
            appInfo.setAppHash(getFileHash(archiveFile));

            PackageInfo info = getPackageInfo(context, archiveFile);
            if (info != null) {
                appInfo.setVersionCode(info.versionCode);
                appInfo.setPackageName(info.packageName);
            }
            // Signer hashes are not computed for archives, because getSignatureHashes looks
            // packages up by their installed name.
            appInfo.setDexHashes(getDexHashes(archiveFile));
            appInfo.setUniqueHash(uniqueHash);

            if (database != null) {
                database.replace(appInfo);
            }
        }



        return appInfo;
    }

    /**
     * Resolves the installed package to its APK path and fingerprints that file; returns null when
     * the context is missing, the name is empty or the package is not installed.
     */
    public String getUniqueHashForPackage(String name) {
        if (null == this.context || TextUtils.isEmpty(name)) {
            return null;
        }

        PackageManager pm = context.getPackageManager();

        PackageInfo info = null;

        try {
            info = pm.getPackageInfo(name, 0);
        } catch (Exception ignore) {
        }

        if (info != null && info.applicationInfo != null) {
            return getUniqueHashForPath(info.applicationInfo.sourceDir);
        }
        return null;
    }

    public String getUniqueHashForPath(String path) {
        return computeFileFingerprint(path);
    }

    /**
     * Uses the same lookup as getUniqueHashForPackage, then hashes the dex entries of the
     * installed APK.
     */
    public LinkedList<AppInfo.DexHash> getDexHashesForPackage(String name) {
        if (null == this.context || TextUtils.isEmpty(name)) {
            return null;
        }

        PackageManager pm = this.context.getPackageManager();

        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(name, 0);
        } catch (Exception ignore) {
        }

        if (info != null && info.applicationInfo != null) {
            return getDexHashes(info.applicationInfo.sourceDir);
        }
        return null;
    }

    /**
     * @param packageFile APK包文件的路径+名字
     * @return
     */
    public LinkedList<AppInfo.DexHash> getDexHashes(String packageFile) {
        if (null == context || TextUtils.isEmpty(packageFile)) {
            return null;
        }

        // Only paths ending in .apk are opened, so a path such as base.zip gets null.
        if (!packageFile.endsWith(".apk")) {
            return null;
        }

        LinkedList<AppInfo.DexHash> hashes = null;
        ZipFile zipFile = null;
        InputStream is = null;

        try {

            zipFile = new ZipFile(packageFile);//构造apk包的打开
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            hashes = new LinkedList<AppInfo.DexHash>();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Matches classes.dex and numbered entries such as classes2.dex, in whatever order
                // the archive lists them.
                if (entryName.startsWith("classes") && entryName.endsWith(".dex")) {
                    is = zipFile.getInputStream(entry);//获取dex文件
                    byte[] digest = digestStream(is);//计算hash值
                    // BigInteger(1, ...) reads the digest as a positive number, and the width of
                    // 64 for a 32-byte digest zero-pads it, so a digest that starts with byte 0x00
                    // still gives 64 hex digits.
                    String hashValue = String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
                    hashes.add(new AppInfo.DexHash(entryName, hashValue));
                    // Each entry stream is closed right away, so the finally block only has to
                    // close one left open by an exception.
                    try {
                        is.close();
                        is = null;
                    } catch (IOException ignore) {
                    }
                }
            }
        } catch (Exception ignore) {
            // Any failure, such as an unreadable entry, drops every hash collected so far; an APK
            // with no dex entries gives an empty list instead.
            hashes = null;
        } finally {
            try {
                if (is != null) {
                    is.close();// 异常可能导致不能关闭...
                }
                if (zipFile != null) {
                    zipFile.close();// 异常可能导致不能关闭...
                }
            } catch (Exception ignore) {
            }
        }

        return hashes;
    }

    public String getPackageFileHash(String name) {
        if (null == context || TextUtils.isEmpty(name)) {
            return null;
        }

        PackageManager pm = context.getPackageManager();

        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(name, 0);
        } catch (Exception ignore) {
        }

        if (info != null && info.applicationInfo != null) {
            return getFileHash(info.applicationInfo.sourceDir);
        }
        return null;
    }

    /**
     * Streams the whole APK through SHA-256 and returns 64 lower-case hex digits, or null for a
     * non-.apk path or a read failure.
     */
    public String getFileHash(String path) {

        if (null == context || TextUtils.isEmpty(path) || !path.endsWith(".apk")) {
            return null;
        }

        String appHash = null;
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            byte[] digest = digestStream(is);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps exactly two: byte
                // 0x0A gives 266, then "10a", then "0a".
                sb.append(Integer.toHexString((digest[i] & 0xff) + 0x100).substring(1));
            }
            appHash = sb.toString();
        } catch (Exception ignore) {
            // Can do nothing about the problem here.
            appHash = null;
        } finally {
            try {
                if (is != null) {
                    is.close();// 这里的异常都不能再处理了.
                }
            } catch (Exception ignore) {
            }
        }

        return appHash;
    }

    /**
     * 根据包名获取开发者信息.(返回对应包名的各个签名证书的公钥的SHA-256值string)
     *
     * @param name 包名
     * @return
     */
    synchronized ArrayList<String> getSignatureHashes(String name) {
        // Returns null when the package is not installed; otherwise returns one entry per
        // certificate whose key text could be parsed, so the list may be empty.
        if (context == null || name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Signature[] signatures = null;
        PackageManager pm = this.context.getPackageManager();
        PackageInfo packageInfo = null;
        ArrayList<String> hashes = new ArrayList<String>();
        try {
            packageInfo = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        signatures = packageInfo.signatures;
        for (int index = 0; index < signatures.length; index++) {
            byte[] signatureBytes = signatures[index].toByteArray();
            InputStream sin = new ByteArrayInputStream(signatureBytes);
            CertificateFactory factory;
            X509Certificate cert;
            try {
                // A certificate that cannot be parsed is skipped rather than failing the whole
                // list.
                factory = CertificateFactory.getInstance("X509");
                cert = (X509Certificate) factory.generateCertificate(sin);
            } catch (CertificateException e) {
                continue;
            }
            // The key digits are found in the text form of the public key, so the result depends
            // on the format that the security provider's toString produces.
            String x509Key = cert.getPublicKey().toString();
            int startIdx = -1;
            int endIdx = -1;
            int length = 0, offset = 0;
            // For algorithm names containing DSA, including ECDSA, the digits start after the
            // first "=" when the text has braces and after the first ":" otherwise; for all other
            // keys they start after "modulus".
            if (cert.getSigAlgName().toUpperCase().contains("DSA")) {
                if (x509Key.contains("{")) {
                    startIdx = x509Key.indexOf("=");
                } else {
                    startIdx = x509Key.indexOf(":");
                }
                if (startIdx != -1) {
                    startIdx = startIdx + 1;
                }
            } else {
                startIdx = x509Key.indexOf("modulus");
                if (startIdx != -1) {
                    startIdx = startIdx + "modulus".length();
                }
            }
            // A key whose marker text is missing is skipped.
            if (startIdx == -1 || endIdx != -1) {
                continue;
            }
            // Worked case: the text "modulus=00ab12,public exponent=10001" leaves "=00ab12,public
            // exponent=10001"; the leading strip gives "00ab12,public exponent=10001", and the
            // trailing strip cuts at the comma to give "00ab12".
            String keyHex = stripTrailingNoise(stripLeadingNoise(x509Key.substring(startIdx)));
            length = keyHex.length();
            // Sized to the digit count, which is twice what is needed; only the first length/2
            // bytes, the ones parseHex fills, are hashed.
            byte[] buf = new byte[length];
            int bytes = 0;
            try {
                bytes = parseHex(keyHex, buf);
                keyHex = null;
            } catch (NumberFormatException e1) {
                // Letters outside a-f make Integer.parseInt throw, and the certificate is then
                // skipped.
                continue;
            }
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA-256");
                // For "00ab12" this hashes the three bytes 00 ab 12; an odd trailing digit is
                // neither parsed nor hashed.
                md.update(buf, offset, length / 2);
                byte[] digest = md.digest();
                sb.setLength(0);
                for (int i = 0; i < digest.length; i++) {
                    sb.append(Integer.toHexString((digest[i] & 0xFF) + 0x100).substring(1));
                }
                // 获得哈希值
                hashes.add(sb.toString());
            } catch (NoSuchAlgorithmException exp) {
            } finally {
                md = null;
                buf = null;
                sb.setLength(0);
            }
        }
        return hashes;
    }


    /**
     * Reads in 8 KB blocks until the end of the stream and returns the 32-byte SHA-256; the caller
     * owns the stream and closes it.
     */
    private byte[] digestStream(InputStream is) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[8192];
        int size = 0;

        while ((size = is.read(buf)) > 0) {
            md.update(buf, 0, size);
        }

        return md.digest();
    }

    /**
     * 获得某个包的PackageInfo。其中packageOrPath要么是包名要么是Apk包的位置。
     *
     * @param context       保存上下文
     * @param packageOrPath 包名或者Apk包的位置
     * @return
     */
    private PackageInfo getPackageInfo(Context context, String packageOrPath) {
        PackageInfo packageInfo = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            // The .apk suffix picks the branch: a file path is parsed as an archive, and anything
            // else is looked up as an installed package name, with an unknown name yielding null.
            if (packageOrPath.endsWith(".apk")) {
                // --- Archive package ---
                packageInfo = packageManager.getPackageArchiveInfo(packageOrPath, 0);
            } else {
                // --- installed package ---
                packageInfo = packageManager.getPackageInfo(packageOrPath, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo;
    }

    private int parseHex(String hexString, byte[] output) {
        int index = 0;
        int value = 0;
        int count = 0;
        StringBuilder sb = new StringBuilder(2);
        // Returns 0 without writing anything when output cannot hold one byte per pair of digits.
        if (output.length < (hexString.length() / 2))
            return 0;
        // Consumes two characters per step, so "0aff" gives 0x0a and 0xff with a count of 2, and a
        // final odd character is left unread.
        while (index < (hexString.length() - 1)) {
            sb.insert(0, hexString.charAt(index++));
            sb.insert(1, hexString.charAt(index++));
            value = Integer.parseInt(sb.toString(), 16);
            output[count++] = (byte) value;
            sb.delete(0, 2);
        }
        sb = null;
        return count;
    }

    private String stripLeadingNoise(String buffer) {
        int start = 0;
        int end = buffer.length() - 1;
        // Skips characters that are neither letters nor digits, so ": 00ab" becomes "00ab".
        while (start != end && !Character.isLetterOrDigit(buffer.charAt(start)))
            start++;
        if (start >= end)
            return "";
        return buffer.substring(start, end + 1);
    }

    private String stripTrailingNoise(String buffer) {
        int start = 0;
        int end = buffer.length() - 1;
        // Keeps the leading run of letters and digits and cuts at the first other character; when
        // that run reaches the last index, the whole buffer comes back unchanged.
        while (start != end && Character.isLetterOrDigit(buffer.charAt(start)))
            start++;
        if (start >= end)
            return buffer;
        return buffer.substring(0, start);
    }

    private String computeFileFingerprint(String path) {
        if (TextUtils.isEmpty(path))
            return null;
        // Only file metadata is read: a content change that keeps the size and modification time
        // keeps the same fingerprint, while moving or touching the file changes it.
        File file = new File(path);
        StringBuilder str = new StringBuilder();
        // For a missing file, File.length and lastModified both return 0, so a fingerprint is
        // still produced.
        str.append(file.length());
        str.append(file.lastModified());
        // For a 2048-byte file with modification time 5 at /data/app/x.apk, the hashed text is
        // "20485/data/app/x.apk".
        str.append(path);

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ignore) {
        }
        if (md == null)
            return null;
        // getBytes uses the platform default charset, which on Android is UTF-8.
        byte[] digest = md.digest(str.toString().getBytes());

        return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
    }
}

// EOF
