package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.os.PowerManager;

public class ManagedWakeLock extends WakeLockBase {

	private final PowerManager.WakeLock wakeLock;

	public ManagedWakeLock(Context context, int levelAndFlags, String component, String tag) {
		super(component, tag, null);
		final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(levelAndFlags, tag);
	}

	/**
	 * record() runs only when the lock goes from unheld to held, and end() only when release leaves
	 * it unheld, so nested acquires record one event.
	 */
	public void acquire() {
		if (!wakeLock.isHeld())
			record();

		wakeLock.acquire();
	}

	public void release() {
		wakeLock.release();
		if (!wakeLock.isHeld())
			end();
	}

	public boolean isHeld() {
		return wakeLock.isHeld();
	}

	@Override
	public String getKey() {
		// The super call passed a null lock, so this key is built from the real wake lock instead.
		return getType() + "-" + System.identityHashCode(wakeLock);
	}
}
