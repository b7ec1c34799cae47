/*
 * Supplies Android Handlers that run on background daemon HandlerThreads. Shared handlers come
 * from a static list used round-robin, and each slot gets its handler on first use. createHandler
 * wraps the looper of the chosen slot in a TraceableHandler with the given callback.
 * createThreadHandler starts a new named daemon thread on each call, running an optional action
 * when its looper is ready and another after its loop ends.
 */
package com.intel.security.vsm.sdk.internal;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public final class WorkerHandlers {

    private static ArrayList<Handler> handlers = new ArrayList<Handler>();

    static {
        // The list holds one slot, so every nextHandler call returns the same lazily created
        // handler on one thread.
        handlers.add(null);
    }

    private static int nextIndex = 0;

    public static synchronized Handler nextHandler() {
        // With one slot the index always comes out as 0, whatever the counter holds.
        int i = nextIndex++ % handlers.size();
        Handler h = handlers.get(i);
        if (null == h) {
            // Create this thread as a daemon thread.
            h = createNamedHandler("BackgroundWorker");
            handlers.set(i, h);
        }
        return h;
    }

    public static synchronized Handler createDefaultHandler() {
        return createHandler(null);
    }

    public static synchronized Handler createHandler(Handler.Callback callback) {
        // The new handler shares the looper, and so the thread, of the shared handler, but has its
        // own callback.
        return new TraceableHandler(nextHandler().getLooper(), callback);
    }

    public static Handler createNamedHandler(String name) {
        return createThreadHandler(null, null, null, name);
    }

    private static ThreadPoolExecutor workerExecutor = null;

    private static int maxThreads = 10;

    private static long keepAliveSeconds = 16;

    private static ThreadPoolExecutor executor = null;

    public static Handler createThreadHandler(Handler.Callback callback, Runnable startAction,
            Runnable exitAction, String name) {
        HandlerThread t = new NamedHandlerThread(name, startAction, exitAction);
        t.setDaemon(true);
        // The thread is started before getLooper, which waits until the looper is prepared, so the
        // handler is bound to a running looper.
        t.start();
        return new TraceableHandler(t.getLooper(), callback);
    }

    static class NamedHandlerThread extends HandlerThread {
        private static final AtomicInteger threadCount = new AtomicInteger(1);

        private final Runnable startAction;

        private final Runnable exitAction;

        public NamedHandlerThread(String name, final Runnable startAction,
                final Runnable exitAction) {
            super(decorateName(name));
            this.startAction = startAction;
            this.exitAction = exitAction;
        }

        @Override
        public void run() {
            try {
                // A Throwable escaping the loop is logged instead of propagated, and the exit
                // action still runs afterwards.
                super.run();
            } catch (Throwable t) {
                if (Logger2.isLoggable("BackgroundWorker", Log.WARN)) {
                    Logger2.warn("BackgroundWorker", getName() + " died.", t);
                }
            }
            if (null != exitAction) {
                exitAction.run();
            }
        }

        @Override
        protected void onLooperPrepared() {
            // This runs on the new thread after its looper is prepared and before it processes any
            // messages.
            if (null != startAction) {
                startAction.run();
            }
        }

        private static String decorateName(String name) {
            // One counter is shared by all these threads and starts at 1, so the first thread is
            // named "BackgroundWorker - HandlerThread-1".
            return name + " - HandlerThread-" + threadCount.getAndIncrement();
        }
    }
}
