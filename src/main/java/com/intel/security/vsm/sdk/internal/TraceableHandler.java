/*
 * Handler that, while Events tracing is enabled, records an event before each message and ends it
 * after dispatch. A callback that is itself an EventDescriptor is used as the event; otherwise the
 * trace field is. Throwables from dispatch are logged, not rethrown, so the event is still ended.
 */
package com.intel.security.vsm.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TraceableHandler extends Handler {
	private volatile Events.EventDescriptor trace = null;

	public TraceableHandler() {
	}

	public TraceableHandler(Looper looper) {
		super(looper);
	}

	public TraceableHandler(Looper looper, Callback callback) {
		super(looper, callback);
	}

	@Override
	public void dispatchMessage(Message msg) {
		Events.EventDescriptor currentEvent = null;
		if (Events.isEnabled()) {
			Runnable callback = msg.getCallback();
			if (null != callback && callback instanceof Events.EventDescriptor)
				currentEvent = (Events.EventDescriptor) callback;
			else
				currentEvent = trace;
			if (null != currentEvent)
				Events.recordEvent(currentEvent);
		}
		try {
			super.dispatchMessage(msg);
		} catch (Throwable e) {
			Logger2.warn("TraceableHandler", "dispatchMessage()", e);
		}
		if (null != currentEvent)
			Events.endEvent(currentEvent.getKey());
	}
}
