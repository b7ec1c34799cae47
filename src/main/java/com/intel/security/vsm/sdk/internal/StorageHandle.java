/*
 * Marker type for what StorageProvider.getStorage returns; it declares no methods.
 */
package com.intel.security.vsm.sdk.internal;

public interface StorageHandle {
}
