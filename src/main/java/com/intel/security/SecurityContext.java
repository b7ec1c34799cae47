package com.intel.security;

import android.content.Context;

import com.intel.security.vsm.sdk.internal.Framework;
import com.intel.security.vsm.sdk.internal.VirusScanModule;

import java.io.InputStream;

/**
 * Entry point of the SDK. Initializes the framework and gives access
 * to its services by name.
 */
public final class SecurityContext
{
	/**
	 * Virus scan service. See VirusScan class for more details
	 * 
	 * @see VirusScan
	 */
	public static final String VIRUS_SCAN = "isec.virus.scan";
	
	public static interface InitializationCallback {
		void onInitialized();
	}

	/**
	 * Written only while holding lock. isInitialized reads it without the lock.
	 */
	private static volatile boolean initialized = false;
	private static Object lock = new Object();

	/**
	 * Only the first successful call builds the framework. After a failure, initialized stays
	 * false, so the next call tries again. Every call that ends uninitialized throws "Invalid
	 * license".
	 */
	public static void initialize(Context context, InputStream difFile,
        InitializationCallback callback) throws IllegalArgumentException
	{
		synchronized (lock)
		{
			if (!initialized)
			{
				try
				{
					Framework framework = Framework.getInstance(context);
					framework.initialize2(new Object[]{new VirusScanModule(context, difFile, callback)});
					initialized = true;
				}
				catch (IllegalArgumentException exception)
				{
					initialized = false;
				}

			}

			if (!initialized)
			{
				throw new IllegalArgumentException("Invalid license");
			}
			
			// Reached only on success. It wakes the threads blocked in waitUntilInitialized.
			lock.notifyAll();
		}
	}
	
	public static boolean isInitialized(Context context)
	{
		return initialized;
	}
	
	public static void waitUntilInitialized(Context context)
	{
		synchronized (lock)
		{
			// Returns at once if already initialized. Otherwise it blocks until a successful
			// initialize or an interrupt, which is kept set on the thread.
			while (!initialized)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException exception)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public static Object getService(Context context, String name)
	{
		return Framework.getInstance(context).findService(name);
	}

	private SecurityContext()
	{
		super();
	}
}
