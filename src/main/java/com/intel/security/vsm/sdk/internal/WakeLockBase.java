/*
 * SimpleEvent of type WakeLock whose key joins the prefix with the lock's identity hash.
 */
package com.intel.security.vsm.sdk.internal;

import android.os.PowerManager;

public class WakeLockBase extends SimpleEvent {

	public WakeLockBase(String component, String tag, PowerManager.WakeLock wakeLock) {
		super("WakeLock", component, tag, "WakeLock-" + System.identityHashCode(wakeLock));
	}

}
