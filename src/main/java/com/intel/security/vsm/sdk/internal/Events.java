/*
 * Static entry point that stamps each event with three clocks (wall time, elapsedRealtime and
 * uptimeMillis) and passes it to the shared EventRepository; with no repository set, every call
 * does nothing and isEnabled is false.
 */
package com.intel.security.vsm.sdk.internal;

import android.os.SystemClock;

public final class Events {
    public static interface EventDescriptor {
        String getType();
        String getComponent();
        String getTag();
        String getKey();
    }
    
    private static volatile EventRepository instance;

    public static boolean isEnabled() {
        return null != instance;
    }

    public static void recordEvent(final EventDescriptor event) {
        // Reading the volatile field once means a concurrent change cannot slip in between the
        // null check and the call.
        EventRepository repository = instance;
        if (null != repository) {
            repository.recordEvent(event, System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                SystemClock.uptimeMillis());
        }
    }

    public static void endEvent(final String eventKey) {
        EventRepository repository = instance;

        if (null != repository) {
            repository.endEvent(eventKey, SystemClock.elapsedRealtime(), SystemClock.uptimeMillis());
        }
    }
}
