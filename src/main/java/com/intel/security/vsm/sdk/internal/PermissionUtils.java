/*
 * Checks whether the app holds the runtime permissions a PermissionProvider names. It also carries
 * a shared Observable for permission changes, plus lookup tables from permission names to groups
 * and from groups to display labels. hasAllPermissions consults supportsRuntimePermissions first
 * and then checkSelfPermission for each name, while PermissionNotifyTask fires the notifier.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public abstract class PermissionUtils {
    private static Map<String, Object> cache = new HashMap<String, Object>();


    /**
     * Observable.setChanged is protected, so this override makes it callable from the rest of the
     * package, as PermissionNotifyTask does; the private constructor leaves PermissionUtils as the
     * only creator.
     */
    static class PermissionNotifier extends Observable {
        private PermissionNotifier() {
        }
        
        @Override
        protected void setChanged() {
            super.setChanged();
        }
    }
    
    public static boolean supportsRuntimePermissions () {
        // True on API levels above 22, that is 23 and later, and also when the build codename
        // equals "MNC".
        return "MNC".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT > 22;
    }

    private static int checkSelfPermission(Context context, String permission) {
        // Checks the permission for this process's own pid and uid through
        // Context.checkPermission.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());        
    }
    
    public static boolean hasAllPermissions(Context context, PermissionProvider permissionRequest) {
        // On platforms without runtime permissions the answer is true without any check.
        if (!supportsRuntimePermissions()) {
            return true;
        }

        String[] permissions = permissionRequest.getPermissions();
        
        // A provider that names no permissions, by returning null or an empty array, counts as
        // fully granted.
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        
        // Stops at the first permission not granted; every one must be granted for true.
        for(String p: permissions) { 
            if (checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        
        return true;
    }

    
    
    /**
     * Package-visible single instance; observers register here and are notified from
     * PermissionNotifyTask.
     */
    static PermissionNotifier notifier = new PermissionNotifier();
    
    /**
     * Public and mutable. Each permission name maps to its group, and a second lookup in
     * groupLabels gives the label, so READ_CONTACTS leads to the CONTACTS group and then to
     * "Contacts".
     */
    public static Map<String, String> permissionGroups = new HashMap<String, String>();
    static {
        permissionGroups.put("android.permission.READ_CALENDAR", "android.permission-group.CALENDAR");
        permissionGroups.put("android.permission.WRITE_CALENDAR", "android.permission-group.CALENDAR");
        permissionGroups.put("android.permission.CAMERA", "android.permission-group.CAMERA");
        permissionGroups.put("android.permission.READ_CONTACTS", "android.permission-group.CONTACTS");
        permissionGroups.put("android.permission.WRITE_CONTACTS", "android.permission-group.CONTACTS");
        permissionGroups.put("android.permission.GET_ACCOUNTS", "android.permission-group.CONTACTS");
        permissionGroups.put("android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION");
        permissionGroups.put("android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION");
        permissionGroups.put("android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE");
        permissionGroups.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.CALL_PHONE", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.READ_CALL_LOG", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.WRITE_CALL_LOG", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.USE_SIP", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.PROCESS_OUTGOING_CALLS", "android.permission-group.PHONE");
        permissionGroups.put("com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission-group.PHONE");
        permissionGroups.put("android.permission.BODY_SENSORS", "android.permission-group.SENSORS");
        permissionGroups.put("android.permission.SEND_SMS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.RECEIVE_SMS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.READ_SMS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.RECEIVE_WAP_PUSH", "android.permission-group.SMS");
        permissionGroups.put("android.permission.RECEIVE_MMS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.READ_CELL_BROADCASTS", "android.permission-group.SMS");
        permissionGroups.put("android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        permissionGroups.put("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
    }
    
    /**
     * Covers each of the nine group names used as values in permissionGroups.
     */
    public static Map<String, String> groupLabels = new HashMap<String, String>();
    static {
        groupLabels.put("android.permission-group.STORAGE", "Storage");
        groupLabels.put("android.permission-group.SMS", "SMS");
        groupLabels.put("android.permission-group.PHONE", "Phone");
        groupLabels.put("android.permission-group.LOCATION", "Location");
        groupLabels.put("android.permission-group.CONTACTS", "Contacts");
        groupLabels.put("android.permission-group.CAMERA", "Camera");
        groupLabels.put("android.permission-group.CALENDAR", "Calendar");
        groupLabels.put("android.permission-group.MICROPHONE", "Microphone");
        groupLabels.put("android.permission-group.SENSORS", "Sensors");
    }

}
