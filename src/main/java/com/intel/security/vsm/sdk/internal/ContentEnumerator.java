/*
 * Contract for a rewindable sequence of scan objects, read through hasNext and next.
 */
package com.intel.security.vsm.sdk.internal;

public interface ContentEnumerator {

    void open();

    void reset();

    String getName();

    float getProgress();

    boolean hasNext();

    ScanObject next();

    void rewind();

    String getDescription();
}
