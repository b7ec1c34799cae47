/*
 * Base for enumerators over a message content provider. Subclasses supply findNext(), and
 * hasNext() and next() wrap it with a one-item lookahead: hasNext() fetches and caches an item,
 * and next() returns that item (or fetches one itself), stamps it with the current progress and
 * the enumerator's priority, and clears the cache.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public abstract class MessageEnumerator implements ContentEnumerator {

    protected Context context = null;

    protected Uri uri = null;

    protected ScanObject currentItem = null;

    protected float progress = 0;

    protected int itemCount = 0;

    protected List<String> ids = null;

    protected List<Integer> boxes = null;

    /**
     * -1 means no date filter; subclasses compare it when they build their query.
     */
    protected long since = -1L;

    /**
     * -1 leaves the id threshold unset; only values above 0 filter rows in the MMS subclass.
     */
    protected int lastId = -1;

    public MessageEnumerator(Context context, String uriString) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        uri = Uri.parse(uriString);

        LeakTracer.track(this, "MessageBaseEnumerator");
    }

    protected abstract ScanObject findNext();

    @Override
    public float getProgress() {
        return progressThreshold;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean hasNext() {
        if (currentItem == null) {
            currentItem = findNext();
        }
        return (currentItem != null);
    }

    @Override
    public ScanObject next() {
        ScanObject item = currentItem;

        if (currentItem == null) {
            item = findNext();
        }

        if (item != null) {
            // Stamps the progress left by the findNext() call that produced this item.
            item.putIfAbsent("DeviceContentEnumerator.Progress", progress);
            item.setPriority(priority);
        }
        currentItem = null;

        return item;
    }

    private float progressThreshold = 0.5f;

    private int priority;
}
