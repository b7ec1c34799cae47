/*
 * Keeps registered items through weak references, so being listed does not keep an item alive.
 * Every method is synchronized on the instance, matches items with equals, and drops cleared
 * references as it walks the list, so counts and results reflect only items still reachable.
 */
package com.intel.security.vsm.sdk.internal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class WeakRegistry<T> implements Registry<T> {
    protected final LinkedList<WeakReference<T>> items = new LinkedList<WeakReference<T>>();
    
    @Override
    public synchronized int add(T item) {
        boolean exists = false;
        
        // The scan continues past a match so that every cleared entry is pruned; with three
        // entries, one cleared, adding a new item prunes to two and then returns 3.
        for (Iterator<WeakReference<T>> iter = items.iterator(); iter.hasNext(); ) {
            Object ref = iter.next().get();

            if (null == ref) {
                iter.remove();
                continue;
            }
            
            // Duplicates are detected with equals, as remove, replace and contains compare.
            if (item.equals(ref)) {
                exists = true;
            }
        }
        
        if (!exists) {
            items.add(new WeakReference<T>(item));
        }
        
        return items.size();
    }

    @Override
    public synchronized int remove(final Object item) {
        // Removes every equal entry, not just the first, along with cleared ones, and returns the
        // count left.
        for (Iterator<WeakReference<T>> iter = items.iterator(); iter.hasNext(); ) {
            Object ref = iter.next().get();
            
            if (null == ref || item.equals(ref)) {
                iter.remove();
            }
        }
        
        return items.size();
    }

    @Override
    public synchronized T replace(final Object item, T newItem) {
        // If newItem is already registered, nothing changes and null is returned; null is also
        // returned when no entry equals item.
        if (contains(newItem)) {
            return null;
        }
        
        for (ListIterator<WeakReference<T>> iter = items.listIterator(); iter.hasNext();) {
            T oldItem = iter.next().get();

            if (null == oldItem) {
                iter.remove();
            } else if (item.equals(oldItem)) {
                // The new reference takes the old one's position in the list.
                iter.set(new WeakReference<T>(newItem));
                return oldItem;
            }
        }
        
        return null;
    }

    public synchronized boolean contains(final Object item) {
        for (Iterator<WeakReference<T>> iter = items.iterator(); iter.hasNext(); ) {
            Object ref = iter.next().get();

            if (null == ref) {
                iter.remove();
            } else if (item.equals(ref)) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public synchronized Collection<T> getAll() {
        // Returns a new list of strong references, so callers can iterate without the lock and the
        // items stay reachable while the list is held.
        ArrayList<T> all = new ArrayList<T>(items.size());

        for (Iterator<WeakReference<T>> iter = items.iterator(); iter.hasNext(); ) {
            T item = iter.next().get();
            
            if (null == item) {
                iter.remove();
            } else {
                all.add(item);
            }
        }
        
        return all;
    }
}
