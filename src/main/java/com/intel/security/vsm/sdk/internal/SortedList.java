/*
 * Duplicate-free registry kept in comparator order after every add or replace, or in insertion
 * order when the comparator is null. Readers get a cached unmodifiable copy that is rebuilt only
 * after a change, and every method is synchronized.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SortedList<T> implements Registry<T> {
	final private ArrayList<T> items;
	final private Comparator<? super T> comparator;

	private Collection<T> snapshot;

	public SortedList() {
		this(null);
	}

	public SortedList(Comparator<? super T> comparator) {
		this(0, comparator);
	}

	public SortedList(int capacity, Comparator<? super T> comparator) {
		this.items = new ArrayList<>(capacity);
		this.comparator = comparator;
	}

	@Override
	synchronized public int add(T item) {
		// Duplicates are detected with equals, and a duplicate add changes nothing but still
		// reports the current size.
		if (!items.contains(item)) {
			items.add(item);

			if (null != comparator) {
				Collections.sort(items, this.comparator);
			}

			// Clearing the snapshot makes the next getAll build a new copy; copies already handed
			// out keep the old contents.
			snapshot = null;
		}
		return items.size();
	}

	@Override
	synchronized public int remove(Object item) {
		if (items.remove(item)) {
			snapshot = null;
		}
		return items.size();
	}

	@Override
	synchronized public T replace(Object old, T next) {
		T result = null;
		int index = items.indexOf(old);
		// Returns null when old is absent or next is already present, and in both cases the list
		// is left unchanged.
		if (0 <= index) {
			if (!items.contains(next)) {
				result = items.set(index, next);
				if (null != comparator) {
					Collections.sort(items, this.comparator);
				}
				snapshot = null;
			}
		}
		return result;
	}

	@Override
	synchronized public Collection<T> getAll() {
		if (null == snapshot) {
			// The copy is cached, so repeated reads without changes share one collection and do
			// not allocate.
			snapshot = Collections.unmodifiableCollection(new ArrayList<>(this.items));
		}
		return snapshot;
	}
}
