/*
 * Thread-safe, string-keyed attribute store for subclasses. Every access locks the map itself, so
 * each call is atomic on its own, but a get followed by a set is not.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.HashMap;
import java.util.Map;

public abstract class PropertyBag {

    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public final boolean putIfAbsent(String name, Object value) {
        boolean put = false;
        synchronized (attributes) {
            // A key mapped to null counts as present, so it is not replaced.
            if (!attributes.containsKey(name)) {
                attributes.put(name, value);
                put = true;
            }
        }
        return put;
    }

    public final void setAttribute(String name, Object value) {
        synchronized (attributes) {
            attributes.put(name, value);
        }
    }

    public final boolean removeAttribute(String name) {
        boolean removed = false;
        synchronized (attributes) {
            // Returns false both for a missing key and for a key that held null.
            removed = (null != attributes.remove(name));
        }
        return removed;
    }

    public final Object getAttribute(String name) {
        synchronized (attributes) {
            return attributes.get(name);
        }
    }
}
