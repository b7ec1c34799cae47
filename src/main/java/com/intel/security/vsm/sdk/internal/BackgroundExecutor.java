package com.intel.security.vsm.sdk.internal;

/**
 * Runs short tasks off the caller's thread, on the shared background worker of WorkerHandlers.
 */
public final class BackgroundExecutor {

    public static void execute(Runnable task) {
        WorkerHandlers.nextHandler().post(task);
    }

    private BackgroundExecutor() {
    }
}
