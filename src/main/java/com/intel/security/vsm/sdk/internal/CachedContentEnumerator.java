/*
 * Wraps another enumerator so its items can be walked again without asking it twice: on the first
 * pass hasNext and next go to the wrapped source, and each non-null item is saved in order. Once
 * the source reports no more items, by hasNext returning false or next returning null, it is
 * dropped. From then on rewind replays the saved list, while open and reset do nothing. Name and
 * progress are read once at construction, so progress never changes afterwards.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CachedContentEnumerator implements ContentEnumerator {

    private ContentEnumerator source;

    private final String     sourceName;
    private final float      sourceProgress;
    private final List<ScanObject> cachedItems = new LinkedList<ScanObject>();

    /**
     * Null until rewind is called after the source has been dropped; until then hasNext returns
     * false and next returns null.
     */
    private Iterator<ScanObject> replayIterator = null;

    private final String     description;

    public CachedContentEnumerator(ContentEnumerator enumerator) {
        source = enumerator;
        sourceName = source.getName();
        sourceProgress = source.getProgress();
        description = "[Cached] " + source.getDescription();
        LeakTracer.track(this, "CachedContentEnumerator");
    }

    @Override
    public void open() {
        if (null != source) {
            source.open();
        }
    }

    @Override
    public void reset() {
        if (null != source) {
            cachedItems.clear();
            source.reset();
        }
    }

    @Override
    public String getName() {
        return sourceName;
    }

    @Override
    public float getProgress() {
        return sourceProgress;
    }

    @Override
    public boolean hasNext() {
        if (null == source) {
            return null == replayIterator ? false : replayIterator.hasNext();
        } else {
            boolean hasNext = source.hasNext();
            if (!hasNext) source = null;
            return hasNext;
        }
    }

    @Override
    public ScanObject next() {
        if (null == source) {
            return null == replayIterator ? null : replayIterator.next();
        } else {
            ScanObject next = source.next();
            if (null != next){
                cachedItems.add(next);
            } else {
                source = null;
            }
            return next;
        }
    }

    @Override
    public void rewind() {
        if (null == source) {
            replayIterator = cachedItems.iterator();
        } else {
            cachedItems.clear();
            source.rewind();
        }
    }

    @Override
    public String getDescription() {
        return description;
    }
}
