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

    /**
     * Maps the threat type to a numeric type and a risk level. Exploit through Virus get risk 0,
     * the PUP kinds and Suspicious get 1, and Spam and Other get 2. A type not listed keeps type 0
     * and risk 0.
     */
    public ThreatImpl(ScanResult2 threatInfo) {
        switch (threatInfo.getThreatType()) {
            case Exploit:
                type = 7;
                riskLevel = 0;
                break;
            case Ransomware:
                type = 10;
                riskLevel = 0;
                break;
            case Malware:
                type = 1;
                riskLevel = 0;
                break;
            case Phishing:
                type = 4;
                riskLevel = 0;
                break;
            case Trojan:
                type = 6;
                riskLevel = 0;
                break;
            case Virus:
                type = 5;
                riskLevel = 0;
                break;
            case PUP_SPYWARE:
                type = 12;
                riskLevel = 1;
                break;
            case PUP_ADWARE:
                type = 11;
                riskLevel = 1;
                break;
            case PUP:
                type = 3;
                riskLevel = 1;
                break;
            case Suspicious:
                type = 8;
                riskLevel = 1;
                break;
            case Spam:
                type = 2;
                riskLevel = 2;
                break;
            case Other:
                type = 9999;
                riskLevel = 2;
                break;
            default:
                break;
        }
        // The name comes from the category and the variant from the path. Both are set for every
        // threat type, including unlisted ones.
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
