/*
 * Reads license settings from a stream and copies the recognised ones onto the engine's string
 * properties. Entries are taken out of the parsed map by key. Five server and device values must
 * be non-empty, and the calling app's package must match the license's package or one of two fixed
 * names; otherwise nothing is copied and the result is false. A second group of seven cloud server
 * values is copied only when every one of them is present.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.intel.security.vsm.VirusScan;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Helper class to load credentials from the license and set them as properties.
 */
public class LicenseLoader {

    /**
     * Returns false when the stream cannot be parsed or the required values or package check fail,
     * and true once the required properties are set.
     */
    public static boolean loadLicense(Context context, VirusScan virusScan, InputStream is) {
        Map<String, String> properties = null;
        try {
            SettingsStreamReader reader = new SettingsStreamReader();
            properties = reader.readMap(is, null);
        } catch (Exception e) {
            return false;
        }

        // Turn on debug logging if there is the sign
        String debug = properties.remove("debug");
        // Only the key's presence matters: any value, even an empty one, installs an AndroidLogger
        // into Logger2, and this happens before the other checks run.
        if (null != debug) {
            Logger2.setLogger(new AndroidLogger());
        }

        String mcsUrl = properties.remove("mcs_url");
        String sdbUrl = properties.remove("sdb_url");
        String affid = properties.remove("affid");
        String mcsMaker = properties.remove("mcs_maker");
        String mcsModel = properties.remove("mcs_model");
        String isTrace = properties.remove("trace_report_per_region");
        String appName = properties.remove("package");

        Logger2.debug("Utils", "current package " + context.getPackageName());
        // Configure engine
        if (!TextUtils.isEmpty(mcsUrl) && !TextUtils.isEmpty(sdbUrl) && !TextUtils.isEmpty(affid) &&
                !TextUtils.isEmpty(mcsMaker) && !TextUtils.isEmpty(mcsModel) &&
                (context.getPackageName().equals(appName) ||
                        context.getPackageName().equals("com.intel.security.autotest") ||
                        context.getPackageName().equals("com.intel.security.isec"))) {
            virusScan.getProperties().
                    setString("com.intel.security.vsm.mc.ur", mcsUrl);
            // Kept as the model text when URL encoding throws.
            String deviceModel = "unknown";
            try {
                deviceModel = URLEncoder.encode(Build.MODEL, "UTF-8");
            } catch (Exception exp) {
                // ignore the problem and keep default
            }
            // sdb_url is a format template: a template ending in "?m=%s" with the model "AB 12"
            // gives a URL ending in "?m=AB+12", since URLEncoder turns spaces into plus signs.
            sdbUrl = String.format(sdbUrl, deviceModel);
            virusScan.getProperties().
                    setString("com.intel.security.vsm.sd.ur", sdbUrl);
            virusScan.getProperties().
                    setString("com.intel.security.vsm.aa", affid);
            virusScan.getProperties().
                    setString("com.intel.security.vsm.maker", mcsMaker);
            virusScan.getProperties().
                    setString("com.intel.security.vsm.model", mcsModel);
            // Copied as read, so it may be null when the license lacks this key.
            virusScan.getProperties().
                    setString("com.intel.security.vsm.trace.report.per.region", isTrace);
            // These keys are read only after the required check passes; when that check fails they
            // stay unused in the map.
            String cloudServerUrl = properties.remove("cloud_server_url");
            String httpHeaderMacAuthKeyValue = properties.remove("http_header_mac_auth_key_value");
            String httpHeaderMacAuthKey = properties.remove("http_header_mac_auth_key");
            String httpHeaderMacApiVersion = properties.remove("http_header_mac_api_version");
            String httpHeaderMacApiVersionValue = properties.remove("http_header_mac_api_version_value");
            String httpHeaderMacApiName = properties.remove("http_header_mac_api_name");
            String httpHeaderMacApiNameValue = properties.remove("http_header_mac_api_name_value");
            // Missing cloud values do not fail the load; the engine simply gets no cloud
            // properties and the method still returns true.
            if (!TextUtils.isEmpty(cloudServerUrl) && !TextUtils.isEmpty(httpHeaderMacAuthKey) &&
                    !TextUtils.isEmpty(httpHeaderMacAuthKeyValue) && !TextUtils.isEmpty(httpHeaderMacApiVersion) &&
                    !TextUtils.isEmpty(httpHeaderMacApiVersionValue) && !TextUtils.isEmpty(httpHeaderMacApiName) &&
                    !TextUtils.isEmpty(httpHeaderMacApiNameValue)) {
                virusScan.getProperties().
                        setString("com.intel.security.vsm.cc.ss.ur", cloudServerUrl);
                virusScan.getProperties().
                        setString("com.intel.security.vsm.cc.ss.kk", httpHeaderMacAuthKeyValue);
                virusScan.getProperties().
                        setString("com.intel.security.vsm.cc.ss.ak", httpHeaderMacAuthKey);
                virusScan.getProperties().
                        setString("com.intel.security.vsm.cc.ss.aa.vv", httpHeaderMacApiVersion);
                virusScan.getProperties().
                        setString("com.intel.security.vsm.cc.ss.aa.vv.vv", httpHeaderMacApiVersionValue);
                virusScan.getProperties().
                        setString("com.intel.security.vsm.cc.ss.aa.nn", httpHeaderMacApiName);
                virusScan.getProperties().
                        setString("com.intel.security.vsm.cc.ss.aa.nn.vv", httpHeaderMacApiNameValue);
            }
            return true;
        } else {
            return false;
        }
    }
}

// EOF
