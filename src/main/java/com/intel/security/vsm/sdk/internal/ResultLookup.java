/*
 * Declares a lookup from a unique id to a BooleanLookup.
 */
package com.intel.security.vsm.sdk.internal;

public interface ResultLookup {

    public BooleanLookup lookup(String uniqueId);

}
