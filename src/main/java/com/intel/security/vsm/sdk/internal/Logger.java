/*
 * Logging contract with one method per level, each with an optional throwable; callers can ask
 * isLoggable for a tag and level before building a message.
 */
package com.intel.security.vsm.sdk.internal;

public interface Logger {
    
    boolean isLoggable(String tag, int level);
    
    void debug(String tag, String message);
    
    void debug(String tag, String message, Throwable throwable);
    
    void info(String tag, String message);

    void info(String tag, String message, Throwable throwable);

    void verbose(String tag, String message);

    void warn(String tag, String message);
    
    void warn(String tag, String message, Throwable throwable);
    
    void error(String tag, String message);
    
    void error(String tag, String message, Throwable throwable);

}
