/*
 * Keeps one process-wide list of Receiver callbacks: register adds a receiver once, unregister
 * removes it, and snapshot returns a copied array so callers can dispatch without holding the
 * lock. The list is static and shared, independent of getInstance, whose instance holds no state
 * of its own.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;

public class ReceiverRegistry {

	public interface Receiver {
		void onReceive(Context context, Intent intent);
	}

	private static ReceiverRegistry instance;
	private static final LinkedList<Receiver> receivers = new LinkedList<Receiver>();

	public ReceiverRegistry(Context ctx) {
	}

	public synchronized static ReceiverRegistry getInstance(Context ctx) {
		if (instance == null) {
			instance = new ReceiverRegistry(ctx);
		}
		return instance;
	}

	public static void register(Receiver receiver) {
		synchronized (receivers) {
			// contains uses equals, so registering the same receiver twice keeps a single entry.
			if (!receivers.contains(receiver)) {
				receivers.add(receiver);
			}
		}
	}

	public static void unregister(Receiver receiver) {
		synchronized (receivers) {
			receivers.remove(receiver);
		}
	}

	public static Object[] snapshot() {
		synchronized (receivers) {
			return receivers.toArray();
		}
	}
}
