package com.intel.security.vsm.sdk.internal;

/**
 * Combines a ThreadedEvent with Runnable and adds no members.
 */
public abstract class RunnableTask extends ThreadedEvent implements Runnable {
    public RunnableTask() {
        // ThreadedEvent builds the key from type, tag and thread, so none is passed.
        super("Task", "RunnableTask", "RunnableTask", null);
    }
}
