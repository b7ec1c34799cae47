package com.intel.security.vsm.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zenrivio.framework.EventPostponer;

/**
 * Broadcast receiver that can handle postponed broadcast events.
 */
public abstract class PostponableReceiver extends BroadcastReceiver {

	private static final String TAG = "PostponalbeReceiver";

	/**
	 * Basic Constructor.
	 */
	public PostponableReceiver() {
		LeakTracer.track(this, TAG);
	}

	/**
	 * Handles events as dictated by the implementation of the abstract class.
	 * 
	 * @param context
	 *            Application context.
	 * @param intent
	 *            Event details.
	 */
	abstract public void handleBroadcast(Context context, Intent intent);

	/**
	 * Event handler.
	 * 
	 * @param context
	 *            Application context.
	 * @param intent
	 *            Event details.
	 */
	public final void onReceive(Context context, Intent intent) {
		// If the postponer takes the broadcast, it is delivered again later in wrapped form, so
		// nothing is handled now.
		if (EventPostponer.postponeBroadcast(context, this, intent)) {
			return;
		}

		try {
			// A redelivered intent is unwrapped before handling. If unwrapping throws, the
			// received intent is passed on unchanged. handleBroadcast always runs and may get null
			// after unwrapping.
			if (EventPostponer.isPostponed(intent)) {
				intent = EventPostponer.getPostponedIntent(intent);
				if (Logger2.isLoggable(TAG, Log.DEBUG)) {
					Logger2.debug(TAG,
							"Received postponed intent: "
									+ (null != intent ? intent.toUri(0)
											: intent));
				}
			}
		} catch (Exception e) {
			Logger2.warn(TAG, "onReceive()", e);
		}
		handleBroadcast(context, intent);
	}
}
