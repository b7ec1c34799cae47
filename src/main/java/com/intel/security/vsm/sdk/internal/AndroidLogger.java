/*
 * Adapts the Logger interface to android.util.Log by sending each level's call straight to its
 * matching Log method, with the same tag, message and, where given, throwable: debug goes to
 * Log.d, info to Log.i, verbose to Log.v, warn to Log.w and error to Log.e.
 */
package com.intel.security.vsm.sdk.internal;

import android.util.Log;

public class AndroidLogger implements Logger {

    /**
     * Answers true for every tag and level, so callers that check first always go on to log.
     */
    @Override
    public boolean isLoggable(String tag, int level) {
        return true;
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    @Override
    public void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

}
