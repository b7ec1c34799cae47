/*
 * Process-wide registry that gathers modules and services, then initializes each registered
 * service once. initialize2 moves state from 0 to 1 while it collects its arguments: Module
 * objects are added, and Integer arguments are inflated as XML resources with this object as item
 * factory and callback. At state 2 an Initializer walks serviceListeners, and findService also
 * initializes any service it returns, so a dependency looked up during another service's
 * initialize is ready. At state 3 modules are dropped, waiters on stateLock wake, and init
 * listeners run.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.security.vsm.sdk.internal.LayoutInflater.InflateCallback;
import com.intel.security.vsm.sdk.internal.LayoutInflater.ItemFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class Framework implements ItemFactory<Object>, InflateCallback<Object> {

	public interface InitListener {
		void onInitialized();
	}

	/**
	 * Volatile so the unlocked first check in getInstance sees a fully built instance.
	 */
	private static volatile Framework instance = null;

	/**
	 * Only the first call's context is used; later contexts are ignored.
	 */
	public static Framework getInstance(Context appContext) {
		if (null == instance) {
			synchronized (Framework.class) {
				if (null == instance)
					instance = new Framework(appContext);
			}
		}
		return instance;
	}

	private final Context appContext;
	/**
	 * 0 not started, 1 collecting, 2 initializing services, 3 done; written under stateLock, and
	 * volatile so fast paths can read it without the lock.
	 */
	private volatile int state = 0;
	private final Registry<InitListener> initListeners = new SortedList<InitListener>();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final Registry<Service> serviceListeners = new SortedList<Service>();
	private final LinkedList<Module> modules = new LinkedList<Module>();
	private final Object stateLock = new Object();
	private Initializer initializer = null;

	private Framework(Context appContext) {
		this.appContext = appContext.getApplicationContext();
	}

	public void initialize2(Object... objects) {
		synchronized (stateLock) {
			// Any call after the first logs and returns, so collection and initialization run
			// once.
			if (0 != state) {
				if (Logger2.isLoggable("Framework", Log.WARN))
					Logger2.info("Framework", "initialize() conflicting, mState = " + state);
				return;
			}
			state = 1;
		}
		dumpPermissions(appContext);
		for (Object object : objects) {
			if (object instanceof Module)
				addModule((Module) object);
			else if (object instanceof Integer)
				inflateLayout((Integer) object);
			else if (Logger2.isLoggable("Framework", Log.WARN))
				Logger2.info("Framework", "initialize() doesn't support " + object.getClass());
		}
		synchronized (stateLock) {
			state = 2;
			stateLock.notifyAll();
			// Created under the lock so findService on any thread can capture it while state is 2.
			initializer = new Initializer();
		}
		// Runs outside stateLock, so other threads can call findService or registerService while
		// services initialize.
		initializer.initializeAll(serviceListeners.getAll());
		synchronized (stateLock) {
			state = 3;
			stateLock.notifyAll();
			// After this, findService no longer resolves module aliases, only exact names.
			modules.clear();
			initializer = null;
		}
		for (InitListener initListener : initListeners.getAll()) {
			initListener.onInitialized();
		}
		Logger2.debug("Framework", "Initialized");
	}

	/**
	 * Returns the previous service under the same name, or null if there was none or it is the
	 * same object; the old service's entry in serviceListeners is replaced rather than a second
	 * entry added.
	 */
	public Service registerService(Service service) {
		synchronized (stateLock) {
			Service oldService = services.put(service.getName(), service);
			if (oldService == service)
				return null;
			if (null != oldService) {
				serviceListeners.replace(oldService, service);
			} else {
				serviceListeners.add(service);
			}
			return oldService;
		}
	}

	public Service findService(String key) {
		Service service;
		Initializer capturedInitializer;
		synchronized (stateLock) {
			service = services.get(key);
			if (null == service) {
				// Modules are consulted newest first because addModule uses addFirst; the first
				// alias that names a registered service wins, and null is returned if none does.
				for (Module module : modules) {
					String alias = module.resolveAlias(key);
					if (null != alias) {
						service = services.get(alias);
						if (null != service)
							break;
					}
				}
			}
			capturedInitializer = initializer;
		}
		// The Initializer skips services it has already initialized, so repeated lookups cost only
		// a check.
		if (null != capturedInitializer && null != service)
			capturedInitializer.initializeService(service);
		return service;
	}

	public void waitInitialization() {
		// Quick path when already initialized
		if (3 == state)
			return;
		synchronized (stateLock) {
			// Loops because the notify at state 2 and spurious wakeups also end the wait.
			while (3 != state) {
				if (Logger2.isLoggable("Framework", Log.DEBUG))
					Logger2.debug("Framework", "waitInitialization: current = " + state);
				try {
					stateLock.wait();
				} catch (Exception e) {
					if (Logger2.isLoggable("Framework", Log.DEBUG))
						Logger2.debug("Framework", "waitInitialization", e);
				}
			}
		}
	}

	public boolean isInitialized() {
		// Optimization to avoid synchronization if we are already initialized
		if (3 == state)
			return true;
		synchronized (stateLock) {
			return 3 == state;
		}
	}

	public void addInitListener(InitListener initListener) {
		// A listener added under the lock before state 3 is called once by initialize2. One added
		// at state 3 is called on this thread instead.
		synchronized (stateLock) {
			if (3 != state) {
				initListeners.add(initListener);
				return;
			}
		}
		initListener.onInitialized();
	}

	@Override
	public Object createItem(String name, Context appContext, AttributeSet attrs) {
		// These three tag names return the Framework itself so their child tags reach addChild;
		// any other name is looked up as a service, and null lets the inflater load a class
		// instead.
		if (name.equals("service") || name.equals("builder") || name.equals("observer"))
			return this;
		return findService(name);
	}

	@Override
	public void addChild(Object item) {
		// Checked in this order, so an object that is both a Module and a Service is only treated
		// as a Module.
		if (item instanceof Module)
			addModule((Module) item);
		else if (item instanceof Service)
			registerService((Service) item);
		else if (item instanceof InitListener)
			addInitListener((InitListener) item);
		else if (Logger2.isLoggable("Framework", Log.WARN))
			Logger2.info("Framework", "addItem() doesn't support " + item.getClass());
	}

	@Override
	public void finishInflate() {
		// Intentionally inert
	}

	private void addModule(Module module) {
		synchronized (stateLock) {
			modules.addFirst(module);
		}
		// Children may themselves be modules, which are added recursively.
		for (Object child : module.getChildren())
			addChild(child);
	}

	private void inflateLayout(int resId) {
		try {
			LayoutInflater<Object, InflateCallback<Object>> inflater = new LayoutInflater<Object, InflateCallback<Object>>(appContext);
			inflater.setFactory(this);
			// attachToRoot is true, so the root tag is not created and its direct children go to
			// this callback, which ignores them. For example, a root holding service, which holds
			// a service class tag, passes through the service tag to the Framework, which
			// registers the class instance.
			inflater.inflate(resId, new InflateCallback<Object>() {
				@Override
				public void addChild(Object item) {
					// Top-level items need no handling here
				}

				@Override
				public void finishInflate() {
					// Intentionally inert
				}
			}, true);
		} catch (Exception e) {
			// A failing resource is logged and the remaining initialize2 arguments are still
			// processed.
			Logger2.warn("Framework", "Inflating...", e);
		}
	}

	static class Initializer {
		private final Set<Service> initialized = new HashSet<Service>();
		/**
		 * Maps each service being initialized to the thread doing it, so waiting and recursion can
		 * be told apart.
		 */
		private final Map<Service, Thread> initializing = new HashMap<Service, Thread>();

		private Initializer() {
		}

		public void initializeAll(Collection<Service> services) {
			for (Service service : services)
				initializeService(service);
		}

		public void initializeService(Service service) {
			synchronized (this) {
				// Another thread initializing the service is waited for; only this thread's own
				// initialization of it is a recursive dependency.
				while (initializing.containsKey(service) && Thread.currentThread() != initializing.get(service)) {
					try {
						wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						// Interrupted while waiting: the flag is restored and the service is left
						// uninitialized for this caller.
						return;
					}
				}
				if (initialized.contains(service))
					return;
				// Detect a recursive dependency by checking if this service is currently in the process of initializing
				if (initializing.containsKey(service)) {
					Logger2.warn("Framework", "Recursive dependency detected", new Exception("Stack"));
					// Returns without initializing, so the caller in the cycle sees the service
					// before its initialize finishes.
					return;
				}
				initializing.put(service, Thread.currentThread());
			}
			boolean success = false;
			try {
				service.initialize();
				success = true;
			} catch (Throwable e) {
				if (Logger2.isLoggable("Framework", Log.WARN))
					Logger2.warn("Framework", "Initializing service(" + service.getName() + ")", e);
			}
			synchronized (this) {
				initializing.remove(service);
				// A failed initialize is not recorded, so a later findService or initializeAll
				// call tries it again.
				if (success)
					initialized.add(service);
				// Wakes threads waiting for this service's initialization to finish, whether it
				// succeeded or not.
				notifyAll();
			}
		}
	};

	private static void dumpPermissions(Context context) {
		if (!Logger2.isLoggable("Framework", Log.DEBUG))
			return;

		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);

			// From Jelly Bean on, grant state comes from requestedPermissionsFlags; earlier
			// versions ask PackageManager for each permission.
			if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
				for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
					Logger2.debug("Framework", packageInfo.requestedPermissions[i] + " = "
					        + (0 != (PackageInfo.REQUESTED_PERMISSION_GRANTED & packageInfo.requestedPermissionsFlags[i]) ? "Granted" :
							        "Denied"));
				}
			} else {
				String packageName = context.getPackageName();
				for (String permission : packageInfo.requestedPermissions) {
					Logger2.debug("Framework", permission + " = "
					        + (PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(permission, packageName) ? "Granted" :
							        "Denied"));
				}
			}
		} catch (Exception e) {
			Logger2.warn("Framework", "dump", e);
		}
	}

}
