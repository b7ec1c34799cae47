/*
 * Static facade that forwards each log call to one pluggable Logger; with none set, every call
 * does nothing and isLoggable returns false. Each method reads the logger once into a local, so a
 * concurrent setLogger cannot change it between the null check and the call.
 */
package com.intel.security.vsm.sdk.internal;

public final class Logger2 {
	private static volatile Logger logger = null;

	public static boolean isLoggable(String tag, int level) {
		Logger l = getLogger();
		return null != l && l.isLoggable(tag, level);
	}

	public static void debug(String tag, String msg) {
		Logger l = getLogger();
		if (null != l)
			l.debug(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable e) {
		Logger l = getLogger();
		if (null != l)
			l.debug(tag, msg, e);
	}

	public static void warn(String tag, String msg) {
		Logger l = getLogger();
		if (null != l)
			l.warn(tag, msg);
	}

	public static void info(String tag, String msg) {
		Logger l = getLogger();
		if (null != l)
			l.info(tag, msg);
	}

	public static void warn(String tag, String msg, Throwable e) {
		Logger l = getLogger();
		if (null != l)
			l.warn(tag, msg, e);
	}

	public static void verbose(String tag, String msg) {
		Logger l = getLogger();
		if (null != l)
			l.verbose(tag, msg);
	}

	public static void info(String tag, String msg, Throwable e) {
		Logger l = getLogger();
		if (null != l)
			l.info(tag, msg, e);
	}

	public static void error(String tag, String msg, Throwable e) {
		Logger l = getLogger();
		if (null != l)
			l.error(tag, msg, e);
	}

	/**
	 * Passing null turns logging off for later calls.
	 */
	public static synchronized void setLogger(Logger logger) {
		Logger2.logger = logger;
	}

	public static synchronized Logger getLogger() {
		return logger;
	}

}
