package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.intel.security.vsm.VirusScan;
import com.zenrivio.engine.ConfigAtom;
import com.zenrivio.engine.ConfigEnvAtom;

import java.io.File;
import java.util.LinkedList;

public class McsConfigs {

	private static String homeDir = null;
	private static String cachedValue = null;
	private final static byte[] sessionKey = { 'P', 'L', 'A', 'C', 'E', 'H',
		'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '0' };

	/**
	 * Returns the engine home directory inside the application's data
	 * directory; the value is computed once and cached.
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized String getHomeDir(Context context) {
		if (null == homeDir) {
			homeDir = context.getApplicationInfo().dataDir + File.separator
					+ "mcs" + File.separator;
		}
		return homeDir;
	}

	/**
	 * Build the configurations needed to initialize the scan engine: the
	 * engine home directory and the device specific environment values.
	 * 
	 * @param context
	 *            The Context containing the virus scan service.
	 * @param vscan
	 *            VirusScan instance whose properties are used.
	 * @return The array of ConfigAtom needed to initialize the engine.
	 */
	public static ConfigAtom[] buildConfigAtoms(Context context, VirusScan vscan) {

		System.setProperty("com.zenrivio.mcs.home", getHomeDir(context));

		LinkedList<ConfigAtom> configList = new LinkedList<ConfigAtom>();
		configList.add(new ConfigEnvAtom("XM_HOME", getHomeDir(context)));

		addEnvAtoms(context, vscan, configList);

		return configList.toArray(new ConfigAtom[configList.size()]);
	}

	private static void addEnvAtoms(Context context, VirusScan vscan,
			LinkedList<ConfigAtom> configList) {

		String operatorID = null;

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String outsideUs = vscan.getProperties().getString(
				"com.intel.security.vsm.trace.report.per.region");
		String serialNumber = null;
		if ("true".equalsIgnoreCase(outsideUs)) {
			serialNumber = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (serialNumber == null) {
				serialNumber = "000000";
			}
		} else {
			String imei = DeviceProperties.getProperty(context, "device_id");
			serialNumber = "0" + XteaCipher.encryptToHex(imei, sessionKey);
		}

		if ("true".equalsIgnoreCase(outsideUs)) {
			operatorID = tm.getNetworkOperator();
		} else {
			try {
				operatorID = tm.getSubscriberId();
			} catch (Exception e) {
				Logger2.warn("IsecMcsEnv", "", e);
			}
		}
		if (operatorID == null) {
			operatorID = "000000";
		}

		String urlMCnbr = XteaCipher.encryptToHex(operatorID, sessionKey);

		String maker = vscan.getProperties().getString(
				"com.intel.security.vsm.maker");
		String model = vscan.getProperties().getString(
				"com.intel.security.vsm.model");
		String affId = vscan.getProperties().getString(
				"com.intel.security.vsm.aa");

		configList.add(new ConfigEnvAtom("MCSMAKER", maker));
		configList.add(new ConfigEnvAtom("MCSMODEL", model));
		configList.add(new ConfigEnvAtom("MCSSERIALNBR", serialNumber));
		configList.add(new ConfigEnvAtom("MCS_URLM_CNBR", urlMCnbr));
		if (affId != null) {
			configList.add(new ConfigEnvAtom("AFFID", affId));
		}
	}
}
