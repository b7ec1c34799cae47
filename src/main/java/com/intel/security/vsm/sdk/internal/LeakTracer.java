/*
 * Logs how long tracked objects stay reachable. track registers a weak reference on a shared
 * ReferenceQueue. A background daemon thread, started lazily by the first track call while
 * enabled, blocks on that queue and logs each object's description and age once the garbage
 * collector clears it. close interrupts the thread, which ends its loop.
 */
package com.intel.security.vsm.sdk.internal;

import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class LeakTracer extends Thread implements Closeable {
    private static volatile LeakTracer instance;
    private static volatile boolean enabled = false;

    private final HashMap<Reference<Object>, TrackedRef> tracked;
    private final ReferenceQueue<Object> queue;

    /**
     * Returns the object unchanged so the call can wrap an expression; when tracking is disabled
     * it only returns the object.
     */
    public static <T> T track(final T object, final String description) {
        if (enabled) {
            LeakTracer instance = LeakTracer.instance;

            if (null == instance) {
                synchronized (LeakTracer.class) {
                    // Double-checked under the class lock with a volatile field, so at most one
                    // tracer thread is created and started.
                    if (enabled && null == LeakTracer.instance) {
                        LeakTracer.instance = new LeakTracer();
                        LeakTracer.instance.setDaemon(true);
                        LeakTracer.instance.setPriority(4);
                        LeakTracer.instance.start();
                    }

                    instance = LeakTracer.instance;
                }
            }

            if (null != instance) {
                instance.register(object, description);
            }
        }

        return object;
    }

    private LeakTracer() {
        super("LeakTracer");

        this.tracked = new HashMap<Reference<Object>, TrackedRef>();
        this.queue = new ReferenceQueue<Object>();
    }
    
    @Override
    public void run() {
        try {
            while(true) {
                Reference<? extends Object> reference = queue.remove();
                TrackedRef ref;

                synchronized(this) {
                    // The map holds each WeakReference strongly until this point, which keeps the
                    // reference alive long enough to be enqueued.
                    ref = tracked.remove(reference);
                }

                if( Logger2.isLoggable("LeakTracer", Log.INFO) ) {
                    // The "d:" figure is elapsedRealtime now minus elapsedRealtime at
                    // registration.
                    Logger2.info("LeakTracer", "[Finalize] [d: " + (SystemClock.elapsedRealtime() - ref.createdAt) + "ms] " + ref.description);
                }
            }
        } catch(InterruptedException ex) {
        }
    }

    
    @Override
    public void close() {
        interrupt();
    }
        
    private void register(final Object object, final String description) {
        // The class name and hash code are captured now, because after collection the reference no
        // longer yields the object.
        TrackedRef ref = new TrackedRef("[" + object.getClass().getName() + "(" + 
            object.hashCode() + ")] " + description);
        
        synchronized(this) {
            Reference<Object> reference = new WeakReference<Object>(object, queue);
            tracked.put(reference, ref);
        }

        if( Logger2.isLoggable("LeakTracer", Log.INFO) ) {
            Logger2.info("LeakTracer", "[Add] " + ref.description);
        }
    }
    
    static final class TrackedRef {
        public final long createdAt;
        public final String description;
        
        public TrackedRef(final String description) {
            this.createdAt = SystemClock.elapsedRealtime();
            this.description = description;
        }
    }
}
