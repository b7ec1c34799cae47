/*
 * Picks the storage implementation. It first uses a provider cached in a static field, else the
 * "isec.storage" service from Framework, which is then cached. If neither exists, it keeps the
 * application context and getStorage hands out PreferenceSettings instead.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.util.Log;

public final class StorageManagerDelegate implements StorageProvider {

	private static volatile StorageProvider sharedDelegate;

	private StorageProvider delegate;

	private Context context;

	public StorageManagerDelegate(Context context) {
		delegate = sharedDelegate;
		if (null == delegate) {
			delegate = (StorageProvider) Framework.getInstance(context)
					.findService("isec.storage");
			if (null != delegate) {
				sharedDelegate = delegate;
			} else {
				// No storage service registered: fall back to shared preferences.
				Logger2.info("StorageManagerDelegate",
						"Implementation not found.");
				this.context = context.getApplicationContext();
			}
		}
	}

	@Override
	public StorageHandle getStorage(String name) {
		// context = null in case of the Secure Storage is exist
		if (null != delegate)
			return delegate.getStorage(name);

		if (Logger2.isLoggable("StorageManagerDelegate", Log.WARN)) {
			Logger2.info("StorageManagerDelegate",
					"Returning dummy storage(" + name + ")");
		}

		// Each call builds a new PreferenceSettings, which registers its own preference listener.
		return new PreferenceSettings(context, name);
	}
}
