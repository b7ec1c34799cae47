/*
 * Names the kinds of scan source and the string each one uses as a scan type.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.ArrayList;
import java.util.List;

public enum SourceType {
    FILE("file"),
    DATA("data"),
    APP("application"),
    SMS("sms"),
    MMS("mms");

    private final String value;

    private SourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Builds a new list on each call, in declaration order: file, data, application, sms, mms.
     */
    public static List<String> getValues() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < values().length; ++i) {
            list.add(values()[i].getValue());
        }
        return list;
    }
}
