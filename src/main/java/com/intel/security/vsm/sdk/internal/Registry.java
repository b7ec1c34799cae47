/*
 * Minimal item collection contract with add, remove, replace of one item by another, and getAll;
 * WeakRegistry implements it.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.Collection;

public interface Registry<T> {
    int add(T item);
    T replace(final Object item, T newItem);
    int remove(final Object item);
    Collection<T> getAll();
}
