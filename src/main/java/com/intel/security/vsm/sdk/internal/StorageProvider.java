/*
 * Supplies a named storage handle; StorageManagerDelegate implements it.
 */
package com.intel.security.vsm.sdk.internal;

public interface StorageProvider {
	StorageHandle getStorage(String name);

}
