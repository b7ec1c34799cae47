/*
 * Turns a ReputationResult into a ThreatInfo, or into null when no threat applies. Threat details
 * whose code is not -1 take precedence over the rating; otherwise a rating of 3 or 4 maps to code
 * 8 or 1. toThreatCategory maps the numeric code to a ThreatType, and buildThreatName makes a name
 * when the details carry none.
 */
package com.intel.security.vsm.sdk.internal;

import android.text.TextUtils;
import android.util.Log;

/**
 * Helper class that converts reputation results into ThreatInfo
 */
public class ThreatConverter {

    /**
     * If reputation result has a rating or threat details, build a threat definition from it.
     */
    public static ThreatInfo buildThreat(ReputationResult rep, int hits) {
        String sourceId = SourceType.APP.getValue();
        // A null package name is replaced with blank on the passed result itself, so the caller
        // sees the change.
        if (rep.pkgName == null) {
            rep.pkgName = "";
        }
        String packageName = rep.pkgName;
        int threatCode = 0;
        String threatDesc = null;
        String authority = null;

        if (Logger2.isLoggable("ThreatUtils", Log.DEBUG)) {
            Logger2.debug("ThreatUtils", rep.toString());
        }

        // Always use threat details if available
        if (null != rep.details && rep.details.getThreatCode() != -1) {
            threatCode = rep.details.getThreatCode();

            if(!TextUtils.isEmpty(rep.details.getThreatName())){
                threatDesc = rep.details.getThreatName();
                authority = rep.details.getAuthority();
            }else {
                // Generated names exist only for codes 1 to 8, so details with code 10, 11 or 12
                // and no name leave threatDesc null and the method returns null.
                threatDesc = buildThreatName(rep.details.getThreatCode(), packageName);
            }

        } else {

            // Check cloud rating if no details is available.
            switch (rep.rating) {
            // Rating 3 gives code 8, category Suspicious; rating 4 gives code 1, category Malware;
            // any other rating yields no threat.
            case 3:
                threatCode = 8;
                threatDesc = buildThreatName(threatCode, packageName);
                break;
            case 4:
                threatCode = 1;
                threatDesc = buildThreatName(threatCode, packageName);
                break;
            default:
                break;
            }
        }

        if (null == threatDesc) {
            return null;
        }

        // The authority stays null unless the details supplied a threat name.
        return ThreatInfo.create(sourceId, packageName, toThreatCategory(threatCode),
                        threatDesc, authority, "", hits, packageName);
    }

    private static ThreatInfo.ThreatType toThreatCategory(int code) {
        switch (code) {
        case 1:
            return ThreatInfo.ThreatType.Malware;
        case 2:
            return ThreatInfo.ThreatType.Spam;
        case 3:
            return ThreatInfo.ThreatType.PUP;
        case 4:
            return ThreatInfo.ThreatType.Phishing;
        case 5:
            return ThreatInfo.ThreatType.Virus;
        case 6:
            return ThreatInfo.ThreatType.Trojan;
        case 7:
            return ThreatInfo.ThreatType.Exploit;
        case 8:
            return ThreatInfo.ThreatType.Suspicious;
        case 10:
            return ThreatInfo.ThreatType.Ransomware;
        case 11:
            return ThreatInfo.ThreatType.PUP_ADWARE;
        case 12:
            return ThreatInfo.ThreatType.PUP_SPYWARE;
        // Codes without a case, such as 9 or 0, default to Malware.
        default:
            return ThreatInfo.ThreatType.Malware;
        }
    }

    /*
     * Threat name: category label + first 5 chars of the package name's hash
     */
    private static String buildThreatName(int code, String packageName) {
        // A threat name is made only for codes 1 to 8 and a non-empty package name; otherwise the
        // label is followed by the first five characters of the decimal hashCode, so a hash of
        // 123456789 appends "12345".
        if (code <= 0 || code > 8 || TextUtils.isEmpty(packageName)) {
            return null;
        } else {
            return toThreatCategory(code).getLabel()
                            + Integer.toString(packageName.hashCode()).substring(0, 5);
        }
    }
}
