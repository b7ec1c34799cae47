/*
 * Supplies child objects to register and maps a key to an alias.
 */
package com.intel.security.vsm.sdk.internal;

import java.util.Collection;

public interface Module {

    Collection<Object> getChildren();

    String resolveAlias(String key);

}
