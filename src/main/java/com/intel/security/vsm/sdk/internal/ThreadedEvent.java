/*
 * Event descriptor whose key joins type, tag and the calling thread's id, as in "scan-full-12", so
 * the key passed to the constructor goes unused.
 */
package com.intel.security.vsm.sdk.internal;

public class ThreadedEvent extends SimpleEvent {
    public ThreadedEvent(final String type, final String component, final String tag, final String key) {
        super(type, component, tag, key);
    }

    // the key is unique per thread
    @Override
    public String getKey() {
        return getType() + "-" + getTag() + "-" + Thread.currentThread().getId();
    }
}
