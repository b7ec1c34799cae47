package com.intel.security.vsm.sdk.internal;

/**
 * Framework keys services by getName(). Registering another instance under the same name replaces
 * the first.
 */
public interface Service {
	/**
	 * @return unique key of this service.
	 */
	String getName();

    /**
     * Initializes any resources and dependencies of this service.
     */
    void initialize();
}
