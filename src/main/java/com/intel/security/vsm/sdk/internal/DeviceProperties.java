/*
 * Looks up device properties by key. A value stored under that key in the "provider.device"
 * settings storage is preferred; otherwise a static getter found by reflection is called. A static
 * initializer builds the key-to-Method table once per class load, and getProperty reaches it
 * through invokeGetter. Any exception is logged and leaves the empty string as the result.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class DeviceProperties {
    /**
     * Filled only in the static initializer and only read afterwards; a key has an entry only if
     * its method name resolved.
     */
    private static final Map<String, Method> propertyGetters = new HashMap<String, Method>();
    
    static {
        Map<String, String> getters = new HashMap<String, String>();
        getters.put("csp_id", "getEmptyString");
        getters.put("device_id", "getDeviceId");
        getters.put("is_tablet", "isTabletDevice");
        getters.put("phone_type", "getPhoneType");
        getters.put("phone_number", "getPhoneNumber");
        getters.put("phone_subscriber", "getPhoneSubscriberId");
        getters.put("sim_serial", "getSimSerial");
        getters.put("sim_op_id", "getSimOperatorId");
        getters.put("sim_op_name", "getSimOperatorName");
        getters.put("sim_op_conuntry", "getSimOperatorCountry");
        getters.put("net_op_id", "getNetworkOperatorId");
        getters.put("net_op_name", "getNetworkOperatorName");
        getters.put("net_op_conuntry", "getNetworkOperatorCountry");
        getters.put("wifi_mac", "getWifiMacAddress");
        getters.put("device_status", "getEmptyString");

        for (Map.Entry<String, String> e: getters.entrySet()) {
            try {
                // getDeclaredMethod also finds private methods and needs exactly one Context
                // parameter; invoke later passes null as the receiver, so each method must be
                // static.
                propertyGetters.put(e.getKey(),
                    DeviceProperties.class.getDeclaredMethod(e.getValue(),
                        new Class<?>[] { android.content.Context.class }));
            } catch (NoSuchMethodException ex) {
            }
        }
    }

    public static final String getProperty(final Context context, final String key) {
        String value = "";

        try {
            Settings settings = (Settings) new StorageManagerDelegate(context).getStorage("provider.device");
            
            // A stored setting wins over the getter; because getString is given a null default,
            // the result can be null.
            if (settings.contains(key)) {
                value = settings.getString(key, null);
            } else {
                // An unknown key finds no Method, so the invoke in invokeGetter throws
                // NullPointerException; the catch below handles it and the result stays the empty
                // string.
                value = (String) invokeGetter(context, key);
            }
        } catch (Exception ex) {
            if( Logger2.isLoggable("Device", Log.WARN) ) {
                Logger2.warn("Device", "getString("+key+")", ex);
            }
            Log.d("TEST", "getString(" + key + ")", ex);
        }

        return value;
    }
    
    private static Object invokeGetter(final Context context, final String key) throws Exception {
        try {
            return propertyGetters.get(key).invoke(null, new Object[] { context });
        } catch (InvocationTargetException e) {
            // Only a SecurityException raised inside the getter becomes a null result; any other
            // cause is rethrown to getProperty's catch.
            if (e.getCause() instanceof SecurityException) {
                Logger2.warn("Device", "Insufficient permission to read property '" + key + "'.");
                return null;
            } else {
                throw e;
            }
        }
    }
}
