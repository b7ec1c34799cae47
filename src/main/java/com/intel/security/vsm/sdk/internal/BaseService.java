/*
 * Abstract Service base that keeps the application context and sets a flag once initialize runs.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;

public abstract class BaseService implements Service {

	private final Context context;
	private boolean initialized = false;

	public BaseService(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void initialize() {
		initialized = true;
	}
}
