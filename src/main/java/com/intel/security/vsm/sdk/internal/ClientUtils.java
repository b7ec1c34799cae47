/*
 * Static helpers reporting the host app's version and package name, the platform and OS release,
 * and a client identifier that persists across calls.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.UUID;

public class ClientUtils {

    public static String getAppVersion(Context context){
        // "?" is returned when the package lookup fails; versionName itself may also be null.
        String version = "?";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            version = pinfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        	Logger2.debug("ClientUtils", "Package name not found", e);
        }
        return version;
    }
    
    public static String getPackageName(Context context) {
    	return context.getPackageName();
    }
    
    public static String getPlatform(){
        return "Android";
    }

    public static String getOsVersion(){
        return android.os.Build.VERSION.RELEASE;
    }
    
    /**
     * Uses the id saved in the CloudClientIdentifier preferences if there is one; otherwise takes
     * ANDROID_ID, falling back to a random UUID, and saves the result so later calls return the
     * same value.
     */
    public static String getClientId(Context context) {
    	String uniqueId = null;

        SharedPreferences prefs = context.getSharedPreferences("CloudClientIdentifier",Context.MODE_PRIVATE);
        uniqueId = prefs.getString("uuid", null);

        boolean uuidExist = true;
        if(uniqueId == null){
        	uuidExist = false;
            uniqueId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        }
        
        if(uniqueId == null || (uniqueId != null && uniqueId.contains("9774d56d682e549c"))){//use a random UUID instead of a missing or known shared ANDROID_ID
            uniqueId = UUID.randomUUID().toString();
        }
        
        if(!uuidExist) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", uniqueId);
            // commit writes synchronously, so the id is stored before it is returned.
            editor.commit();
        }
        
        return uniqueId;  
	}
}
