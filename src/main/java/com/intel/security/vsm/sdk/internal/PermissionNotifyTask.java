/*
 * Wakes observers of the shared PermissionUtils notifier; setChanged must come first, or
 * notifyObservers does nothing.
 */
package com.intel.security.vsm.sdk.internal;

final class PermissionNotifyTask extends RunnableTask {
    @Override
    public void run() {
        PermissionUtils.notifier.setChanged();
        PermissionUtils.notifier.notifyObservers();
    }
}
