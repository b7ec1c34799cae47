/*
 * Settings base that keeps the application context and a name, and lets subclasses report a
 * changed key to registered listeners.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import java.util.Collection;

public abstract class BaseSettings implements Settings {

	private final Context appContext;

	private final String name;

	private final WeakRegistry<Settings.ChangeListener> listeners =
			new WeakRegistry<Settings.ChangeListener>();

	public BaseSettings(Context context, String name) {
		this.appContext = context.getApplicationContext();
		this.name = name;
	}

	protected void notifyListeners(final String key) {
		final Collection<Settings.ChangeListener> copy = listeners.getAll();

		if (copy.isEmpty())
			return;

		// Delivery is handed to BackgroundExecutor. Each listener gets this object and the key,
		// and an exception from one listener is logged so the loop goes on.
		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {

				for (Settings.ChangeListener listener : copy) {
					try {
						listener.onChanged(BaseSettings.this, key);
					} catch (Exception e) {
						Logger2.warn("BaseSettings", "notifyListeners()", e);
					}
				}
			}
		});
	}

}
