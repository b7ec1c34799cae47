package com.intel.security.vsm.sdk.internal;

/**
 * Malware details of a cloud reputation answer. The name "Family.Variant" of the answer arrives
 * split: name before the last dot, family (used as the threat's variant) after it.
 */
public class ThreatDetail {
    private final String name;
    private final String family;
    private final int type;
    private final int typedb;

    public ThreatDetail(String name, String family, int type, int typedb) {
        this.name = name;
        this.family = family;
        this.type = type;
        this.typedb = typedb;
    }

    /**
     * The signature database's threat type when the answer gave one, else its own type.
     */
    public int getThreatCode() {
        return -1 != typedb ? typedb : type;
    }

    public String getThreatName() {
        return name;
    }

    public String getAuthority() {
        return family;
    }
}
