/*
 * Supplies the permission names that hasAllPermissions checks; null or an empty array means none
 * are required.
 */
package com.intel.security.vsm.sdk.internal;

public interface PermissionProvider {
    String[] getPermissions();
}
