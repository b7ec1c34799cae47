/*
 * Runs the same cloud batch scanning as CloudAppScanner, but declares the FILE source type and
 * reports itself as not a reference scanner.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import com.intel.security.vsm.VirusScan;

import java.util.ArrayList;
import java.util.List;

public class FileScanner extends CloudAppScanner {

    public FileScanner(Context context, VirusScan virusScan, int cost, int order) {
        super(context,virusScan,cost,order);
    }

    @Override
    public List<String> getTypes() {
        List<String> types = new ArrayList<String>();
        types.add(SourceType.FILE.getValue());
        return types;
    }

    @Override
    public boolean isReference() {
        return false;
    }
}
