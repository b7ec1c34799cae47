/*
 * Holds the file type and permission bits for one path, in the form that JniHelper.getFileStat
 * returns. Both fields default to "other" and "no permission".
 */
package com.zenrivio.utils;

/**
 * File stat info
 *   
 */
public class FileStat {
    /**
     * Permission values are single bits that are ORed together, as in Unix mode digits, so read
     * plus write is 4 | 2 = 6.
     */
    public static final int PERM_NONE = 0;
    public static final int PERM_EXE = 1;
    public static final int PERM_WRITE = 2;
    public static final int PERM_READ = 4;
    /**
     * Type values are plain codes, not bits, so compare them with equality only.
     */
    public static final int FT_OTH = 0;
    public static final int FT_REG = 1;
    public static final int FT_DIR = 2;
    public static final int FT_BLK = 3;
    public static final int FT_CHR = 4;
    public static final int FT_FIFO = 5;
    public static final int FT_LNK = 6;
    public static final int FT_SOCK = 7;
    
    private int type = FT_OTH;
    private int perm = PERM_NONE;
    
    public FileStat() {        
    }
    
    public FileStat(int type, int perm) {
        this.type = type;
        this.perm = perm;
    }
    
    /**
     * File type
     */
    public int getType() {
        return this.type;
    }

    /**
     * Permission flag bits
     */
    public int getPerm() {
        return this.perm;
    }

    public void copyFrom(FileStat other) {
        // A null source leaves this object unchanged.
        if (null != other) {
            this.type = other.type;
            this.perm = other.perm;
        }
    }
    
}
