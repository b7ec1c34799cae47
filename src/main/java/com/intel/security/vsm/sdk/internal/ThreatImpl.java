/*
 * Converts an engine ThreatInfo into the public Threat view. The constructor maps the threat type
 * to a public type constant and a fixed risk level, takes the name from the category and the
 * variant from the path, and stores all four. The getters only return these values.
 */
package com.intel.security.vsm.sdk.internal;

import com.intel.security.vsm.Threat;

public class ThreatImpl implements Threat {

    private int type = 0;

    private int riskLevel = 0;

    /**
     * Name of the threat.
     */
    private String name = null;

    /**
     * Variant of the threat.
     */
    private String variant = null;

    public ThreatImpl(ThreatInfo threatInfo) {
        // Risk levels are set by group. Exploit, ransomware, malware, phishing, trojan and virus
        // are high. The three PUP kinds and suspicious are medium. Spam and other are low.
        switch (threatInfo.getThreatType()) {
            case Exploit:
                type = TYPE_EXPLOIT;
                riskLevel = RISK_HIGH;
                break;
            case Ransomware:
                type = TYPE_RANSOMWARE;
                riskLevel = RISK_HIGH;
                break;
            case Malware:
                type = TYPE_MALWARE;
                riskLevel = RISK_HIGH;
                break;
            case Phishing:
                type = TYPE_PHISHING;
                riskLevel = RISK_HIGH;
                break;
            case Trojan:
                type = TYPE_TROJAN;
                riskLevel = RISK_HIGH;
                break;
            case Virus:
                type = TYPE_VIRUS;
                riskLevel = RISK_HIGH;
                break;
            case PUP_SPYWARE:
                type = TYPE_PUP_SPYWARE;
                riskLevel = RISK_MEDIUM;
                break;
            case PUP_ADWARE:
                type = TYPE_PUP_ADWARE;
                riskLevel = RISK_MEDIUM;
                break;
            case PUP:
                type = TYPE_PUP;
                riskLevel = RISK_MEDIUM;
                break;
            case Suspicious:
                type = TYPE_SUSPICIOUS;
                riskLevel = RISK_MEDIUM;
                break;
            case Spam:
                type = TYPE_SPAM;
                riskLevel = RISK_LOW;
                break;
            case Other:
                type = TYPE_UNCLASSIFIED;
                riskLevel = RISK_LOW;
                break;
            // Any type not listed here leaves both type and riskLevel at their initial 0.
            default:
                break;
        }
        // The name comes from the category and the variant from the path, not from fields with
        // matching names.
        this.name = threatInfo.getCategory();
        this.variant = threatInfo.getPath();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVariant() {
        return variant;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public int getRiskLevel() {
        return riskLevel;
    }

}
