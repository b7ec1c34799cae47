/*
 * Builds the XML body and HTTP headers for a request that describes this device and a list of
 * apps. applyConfig reads optional values from the VirusScan's ConfigProperties into static fields
 * that start with built-in defaults. buildHeaders then calls buildXmlBody and returns the body and
 * headers together in one map, and getServerUrl returns the target URL. Because the settings are
 * static, applyConfig has to run before buildHeaders or getServerUrl for the configured values to
 * be used. A later call to applyConfig changes them for every caller.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.intel.security.vsm.VirusScan;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Application Advisor request utility
 */
public class AaRequestBuilder {

    /**
     * Defaults used until applyConfig replaces them. The fields are static, so one configuration
     * serves every caller.
     */
    private static String mServerUrl = "https://stg-appcloud.vendor.example/aa";
    /**
     * Each name/value pair below is sent as one header by buildHeaders, and applyConfig only ever
     * replaces a pair as a whole, never just its name or just its value.
     */
    private static String mApiKeyHdrName = "X-McAfee-AA-API";
    private static String mApiKeyHdrValue = "2";
    private static String mApiHdrName = "X-McAfee-AA-APINAME";
    private static String mApiHdrValue = "APP";
    private static String mMacKeyHdrName = "X-McAfee-MAC-Key";
    private static String mMacKeyHdrValue = "YOUR_MAC_KEY";
    /**
     * Empty until applyConfig runs; its value is written as the text of the aff_id prop in every
     * request body.
     */
    private static String mAffId = "";

    /**
     * Apply custom Application Advisor configuration
     */
    public static void applyConfig(Context ctx, VirusScan vs) {

    	// The URL and the MAC header pair are a group: if any of these three properties is empty
    	// or missing, all three keep their current values, so a partial configuration never mixes
    	// custom and default settings.
    	String serverUrl =((ConfigProperties)vs.getProperties()).getPropertyValue("com.intel.security.vsm.cc.ss.ur");
        String macKeyHdrName = ((ConfigProperties)vs.getProperties()).getPropertyValue("com.intel.security.vsm.cc.ss.ak");
        String macKeyHdrValue = ((ConfigProperties)vs.getProperties()).getPropertyValue("com.intel.security.vsm.cc.ss.kk");

        if (!TextUtils.isEmpty(serverUrl) && !TextUtils.isEmpty(macKeyHdrName) && !TextUtils.isEmpty(macKeyHdrValue)) {
            mServerUrl = serverUrl;
            mMacKeyHdrName = macKeyHdrName;
            mMacKeyHdrValue = macKeyHdrValue;
        }
    	


        // The API key header pair follows the same all-or-nothing rule, independently of the group
        // above.
        String apiKeyHdrName = ((ConfigProperties)vs.getProperties()).getPropertyValue("com.intel.security.vsm.cc.ss.aa.vv");
        String apiKeyHdrValue = ((ConfigProperties)vs.getProperties()).getPropertyValue("com.intel.security.vsm.cc.ss.aa.vv.vv");

        if (!TextUtils.isEmpty(apiKeyHdrName) && !TextUtils.isEmpty(apiKeyHdrValue)) {
            mApiKeyHdrName = apiKeyHdrName;
            mApiKeyHdrValue = apiKeyHdrValue;

        }


        // And so does the API name header pair, so each of the three groups can be overridden on
        // its own.
        String apiHdrName =((ConfigProperties)vs.getProperties()).getPropertyValue("com.intel.security.vsm.cc.ss.aa.nn");
        String apiHdrValue = ((ConfigProperties)vs.getProperties()).getPropertyValue("com.intel.security.vsm.cc.ss.aa.nn.vv");

        if (!TextUtils.isEmpty(apiHdrName) && !TextUtils.isEmpty(apiHdrValue)) {
            mApiHdrName = apiHdrName;
            mApiHdrValue = apiHdrValue;
        }

        // Unlike the groups above, mAffId is overwritten with whatever the lookup returns, with no
        // emptiness check, so each call to applyConfig replaces it.
        mAffId = ((ConfigProperties)vs.getProperties()).getPropertyValue("com.intel.security.vsm.aa");

    }

    /**
     * Build HTTP request headers for AA client.
     *
     * @param ctx    application context
     * @param apps   list of apps
     * @param locale locale
     */
    public static HashMap<String, String> buildHeaders(Context ctx, List<AppInfo> apps, String locale) {
        HashMap<String, String> headers = new HashMap<>();
        // The body is built before any header is added; when serialization throws, buildXmlBody
        // yields null and no map is returned at all, so callers must check for null before
        // sending.
        String body = buildXmlBody(ctx, apps, locale);
        if (body == null) {
            return null;
        }
        // The serialized body shares this map with the real headers under the key Body, next to a
        // fixed text/xml content type.
        headers.put("Body", body);
        headers.put("Content-Type", "text/xml");
        // The three configurable pairs are put last, so a configured header name equal to Body or
        // Content-Type would replace that entry, since a HashMap keeps one value per key.
        headers.put(mApiKeyHdrName, mApiKeyHdrValue);
        headers.put(mApiHdrName, mApiHdrValue);
        headers.put(mMacKeyHdrName, mMacKeyHdrValue);
        return headers;
    }

    public static String getServerUrl() {
        return mServerUrl;
    }

    /**
     * Serializes a request element with a locale attribute, a set of prop elements describing
     * client and device, then one app element per entry of apps, into a string. Any exception,
     * including a NullPointerException from a null apps list, is caught and turns into a null
     * result. Example shape: <request locale="en"><prop
     * name="uuid">...</prop>...<app><name>com.a</name><ver>3</ver><hash>...</hash></app></request>.
     */
    private static String buildXmlBody(Context ctx, List<AppInfo> apps, String locale) {
        XmlSerializer ser = Xml.newSerializer();
        StringWriter sw = new StringWriter();

        try {
            ser.setOutput(sw);
            // Writes an XML declaration with UTF-8 encoding and standalone set to true.
            ser.startDocument("UTF-8", true);

            ser.startTag("", "request");
            ser.attribute("", "locale", locale);

            ser.startTag("", "prop");
            ser.attribute("", "name", "uuid");
            ser.text(ClientUtils.getClientId(ctx));
            ser.endTag("", "prop");

            ser.startTag("", "prop");
            ser.attribute("", "name", "os");
            ser.text(ClientUtils.getPlatform());
            ser.endTag("", "prop");

            ser.startTag("", "prop");
            ser.attribute("", "name", "os_ver");
            ser.text(ClientUtils.getOsVersion());
            ser.endTag("", "prop");

            ser.startTag("", "prop");
            ser.attribute("", "name", "aff_id");
            ser.text(mAffId);
            ser.endTag("", "prop");

            ser.startTag("", "prop");
            ser.attribute("", "name", "c_code");
            // getCountryCode returns a dial code with a leading plus, such as "+1"; the plus is
            // stripped here so the prop text is "1".
            String countryCode = DeviceUtils.getCountryCode(ctx);
            if (countryCode != null && countryCode.length() > 0 && countryCode.charAt(0) == '+') {
                countryCode = countryCode.substring(1);
            }
            ser.text(countryCode);
            ser.endTag("", "prop");

            ser.startTag("", "prop");
            ser.attribute("", "name", "client_name");
            ser.text(ClientUtils.getPackageName(ctx));
            ser.endTag("", "prop");

            ser.startTag("", "prop");
            ser.attribute("", "name", "client_ver");
            ser.text(ClientUtils.getAppVersion(ctx));
            ser.endTag("", "prop");

            ser.startTag("", "prop");
            ser.attribute("", "name", "device_make");
            ser.text(DeviceUtils.getManufacturer());
            ser.endTag("", "prop");

            ser.startTag("", "prop");
            ser.attribute("", "name", "device_model");
            ser.text(DeviceUtils.getModel());
            ser.endTag("", "prop");

            // The mnc prop is optional: getMnc returns blank when no operator numeric longer than
            // three characters is available, and then the element is left out entirely.
            String mnc = DeviceUtils.getMnc(ctx);
            if (!TextUtils.isEmpty(mnc)) {
                ser.startTag("", "prop");
                ser.attribute("", "name", "mnc");
                ser.text(mnc);
                ser.endTag("", "prop");
            }

            for (AppInfo app : apps) {
                ser.startTag("", "app");

                // The name element is skipped for an empty package name, but ver and hash are
                // written for every app.
                if(!TextUtils.isEmpty(app.getPackageName())) {
                    ser.startTag("", "name");
                    ser.text(app.getPackageName());
                    ser.endTag("", "name");
                }

                ser.startTag("", "ver");
                // Concatenating with an empty string turns the numeric version code into text, so
                // 42 becomes "42".
                ser.text(app.getVersionCode() + "");
                ser.endTag("", "ver");

                ser.startTag("", "hash");
                ser.text(app.getAppHash());
                ser.endTag("", "hash");

                // Null developer ids are skipped; each remaining id gets its own devId element
                // inside the app.
                if (null != app.getDevelopers() && app.getDevelopers().size() > 0) {
                    for (String devId : app.getDevelopers()) {
                        if (devId != null) {
                            ser.startTag("", "devId");
                            ser.text(devId);
                            ser.endTag("", "devId");
                        }
                    }
                }

                // Each dex hash becomes one dexHash element whose name attribute is the entry's
                // name and whose text is its hash.
                if (null != app.getDexHashes() && app.getDexHashes().size() > 0) {
                    for (AppInfo.DexHash h: app.getDexHashes()) {
                        ser.startTag("", "dexHash");
                        ser.attribute("", "name", h.name);
                        ser.text(h.hash);
                        ser.endTag("", "dexHash");
                    }
                }

                ser.endTag("", "app");
            }

            ser.endTag("", "request");
            // endDocument closes any open tags and flushes the serializer, so the StringWriter
            // holds the complete document only after this call.
            ser.endDocument();
            return sw.toString();

        } catch (Exception e) {
            return null;
        }
    }
}
