/*
 * Holds what is known about one app, whether installed or an APK file: hashes, version, signer
 * hashes and timestamps. PackageInspector fills it through the setters and may store it in
 * AppInfoDatabase, and code in the same package can also reach the package-private fields.
 * Equality and hashCode rest only on appHash, compared without regard to case. DexHash pairs a dex
 * entry name with its hex digest under the same case-blind rule.
 */
package com.intel.security.vsm.sdk.internal;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Model.
 */
public class AppInfo {

    /**
     * PackageInspector sets PACKAGE for installed apps and ARCHIVEPACKAGE for APK files.
     */
    public enum SourceType {
        /**
         *具有package字段.
         */
        PACKAGE,
        /**
         *拥有archivePath字段.
         */
        ARCHIVEPACKAGE,
        DATA
    }

    /**
     * Name and digest of one classes*.dex entry; it is Serializable, so it can be written with
     * Java serialization.
     */
    public static class DexHash implements Serializable {
        public final String name;
        public final String hash;

        public DexHash(String name, String hash) {
            this.name = name;
            this.hash = hash;
        }

        @Override
        public int hashCode() {
            // Every record with an empty name or hash gets hash code 0, which is consistent with
            // equals, because such a record never equals another instance.
            if (TextUtils.isEmpty(hash) || TextUtils.isEmpty(name)) {
                return 0;
            }
            // Lower-casing the joined text matches equalsIgnoreCase: name "classes.dex" with hash
            // "ABC" and name "CLASSES.DEX" with hash "abc" both hash the text "abcclasses.dex".
            return (hash + name).toLowerCase(Locale.ROOT).hashCode();
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (null == object || object.getClass() != this.getClass()) {
                return false;
            }
            DexHash dex = (DexHash) object;
            // Only the other side is checked for emptiness; a record whose own fields are null
            // still yields false, because equalsIgnoreCase(null) is false.
            if (TextUtils.isEmpty(dex.name) || TextUtils.isEmpty(dex.hash)) {
                return false;
            }
            return dex.hash.equalsIgnoreCase(hash) && dex.name.equalsIgnoreCase(name);
        }

        @Override
        public String toString() {
            return "dex file: " + name + ", hash value: " + hash;
        }
    }

    //保存应用的唯一哈希值
    String uniqueHash;

    String packageName;

    String category;

    String categoryCode;

    /**
     * Stays -1 when no PackageInfo could be read, since PackageInspector sets it only after a
     * successful lookup.
     */
    int versionCode = -1;

    //--- Last foreground timestamp. ---
    long lastUsedTime = 0;

    // System first found timestamp.
    long firstFoundTime = -1;

    // Updated timestamp.
    long updatedTime = -1;

    SourceType type;

    /**
     * SHA-256 hex of the whole APK file, and the only key used by equals and hashCode.
     */
    String appHash;

    // Classes.dex hashes.
    List<DexHash> dexHashes;

    //APk文件路径
    String archivePath;

    /**
     * Hex SHA-256 digests of the signing certificates' public keys; PackageInspector fills these
     * only for installed packages.
     */
    List<String> developers;

    List<String> markets;

    public AppInfo() {
    }

    public void setAppHash(String appHash) {
        this.appHash = appHash;
    }

    public void setPackageName(String packageName){
        this.packageName = packageName;
    }

    public void setDexHashes(List<DexHash> dexHashes) {
        this.dexHashes = dexHashes;
    }

    public void setArchivePath(String path) {
        this.archivePath = path;
    }

    public void setUniqueHash(String uniqueHash) {
        this.uniqueHash = uniqueHash;
    }

    public void setType(SourceType type) {
        this.type = type;
    }

    public void setVersionCode(int code) {
        this.versionCode = code;
    }

    public void setDevelopers(List<String> developers) {
        this.developers = developers;
    }

    public String getAppHash() {
        return this.appHash;
    }

    public List<String> getDevelopers() {
        return this.developers;
    }

    public String getPackageName(){return this.packageName;}

    public String getArchivePath() {
        return this.archivePath;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getUniqueHash() {
        return this.uniqueHash;
    }

    public List<DexHash> getDexHashes() {
        return this.dexHashes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("====AppInfo\n");
        sb.append("package name = " + this.packageName + "\n");
        sb.append("archiveFilePath = " + archivePath + "\n");
        sb.append("type = " + this.type + "\n");
        sb.append("appHash = " + appHash + "\n");
        sb.append("version code = " + versionCode + "\n");
        sb.append("unique hash field = " + uniqueHash + "\n");
        sb.append("category = " + category + "\n");
        sb.append("first found time: = " + this.firstFoundTime + "\n");
        sb.append("updated time = " + this.updatedTime + "\n");
        sb.append("categoryCode = " + this.categoryCode);
        if (this.developers != null) {
            for(String name:this.developers) {
                sb.append("dev = ").append(name).append("\n");
            }
        }

        if (this.dexHashes != null) {
            sb.append("==dexHashes: \n");
            for (DexHash dex : dexHashes) {
                sb.append("dex.name = ").append(dex.name).append("\n");
                sb.append("dex.hash = ").append(dex.hash).append("\n");
            }
        }

        if (this.markets != null) {
            sb.append("==Markets: \n");
            for (String name : markets) {
                sb.append("market = " + name + "\n");
            }
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Prefixing "" turns a null appHash into the text "null", so every record without a hash
        // gets the same code.
        String hashString = ("" + appHash).toLowerCase(Locale.ROOT);
        return hashString.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (null == object || object.getClass() != this.getClass()) {
            return false;
        }
        AppInfo info = (AppInfo) object;
        // A record with an empty appHash equals only itself, so records that lack a file hash
        // never collapse into one entry in hash-based collections.
        if (TextUtils.isEmpty(info.appHash)) {
            return false;
        }
        return info.appHash.equalsIgnoreCase(this.appHash);
    }

}

// EOF
