package com.intel.security.vsm.sdk.internal;

/**
 * Combines a ThreadedEvent with Runnable and adds no members.
 */
public abstract class RunnableTask extends ThreadedEvent implements Runnable {
}
