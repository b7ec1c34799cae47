/*
 * Reads device and mobile network facts from the Android TelephonyManager, the PackageManager and
 * Build constants. getCountryCode derives a three-digit MCC from the operator numeric through
 * getMcc, which blanks it when isRoaming reports roaming. It then falls back to the IMSI and then
 * to the default Locale, and maps the MCC to a dial code through a static table.
 * getOperatorNumeric feeds both getMcc and getMnc by trying the SIM operator, a CDMA system
 * property and the network operator in turn. Both lookup tables are static and are filled once, on
 * the first call to getCountryCode, so getMccForLocale finds nothing before that call.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class DeviceUtils {
	/**
	 * Set on the first getCountryCode call, which then fills operatorMccs and localeMccs; neither
	 * table has any entries before that.
	 */
	private static boolean mccInitialized = false;
	/**
	 * Maps a three-digit MCC string to a dial code without plus, such as "310" to "1"; keys are
	 * unique but several MCCs share one code.
	 */
	private static HashMap<String, String> operatorMccs = new HashMap<String, String>();
	/**
	 * Maps a Locale to a default MCC, consulted only when neither the operator numeric nor the
	 * IMSI yields one.
	 */
	private static HashMap<Locale, String> localeMccs = new HashMap<Locale, String>();

	/**
	 * Returns a dial code prefixed with a plus. Example: a non-roaming device whose operator
	 * numeric is "310260" gives MCC "310", the table gives "1", and the result is "+1"; an MCC
	 * missing from the table yields "+65".
	 */
	public static String getCountryCode(Context context) {
		if (!mccInitialized) {
			mccInitialized = true;
			initOperatorMccs();
			initLocaleMccs();
		}
		String country = null;
		String mcc = getMcc(context);
		// getMcc returns blank when roaming or when no operator numeric longer than three
		// characters exists; "000" is treated as unknown too, since an invalid network operator
		// can still reach getMcc.
		if (mcc.equals("") || mcc.equals("000")) {
			Logger2.debug("DeviceUtils", "CDMA phone and MCC returned was blank");
			String imsi = getImsi(context);
			// If MCC is unknown we use MCC from IMSI. We will be accurate for
			// non CDMA phone with SIM card
			Logger2.debug("DeviceUtils", "Trying to get MCC from IMSI");
			// getImsi returns "0" without a SIM (except for CDMA) and blank without telephony;
			// both are too short for this check, so the default Locale decides, for example
			// Locale.US gives "310".
			if (null != imsi && imsi.length() > 3) {
				mcc = imsi.substring(0, 3);
			} else {
				// local hack
				mcc = getMccForLocale(Locale.getDefault());
			}

			// Checking isLoggable first skips building the message string when debug logging is
			// off.
			if (Logger2.isLoggable("DeviceUtils", Log.DEBUG)) {
				Logger2.debug("DeviceUtils", "MCC from IMSI = " + mcc);
			}
		}
		// get the ISD code from MCC , default to 65
		country = operatorMccs.get(mcc);
		if (country == null) {
			country = "65";
		}
		return "+" + country;
	}

	public static String getManufacturer() {
		// Substitutes "unknown" when Build.MANUFACTURER is null or empty, matching getModel below.
		return TextUtils.isEmpty(Build.MANUFACTURER) ? "unknown" : Build.MANUFACTURER;

	}

	/**
	 * Get the build model, or "unknown" when it is empty
	 *
	 * @return the device model
	 */
	public static String getModel() {
		return TextUtils.isEmpty(Build.MODEL)?"unknown":Build.MODEL;
	}

	/**
	 * Returns the MCC of the device from the operator numeric, blank when roaming
	 *
	 * @return the MCC or blank
	 */
	private static String getMcc(Context context) {
		String mcc = "";
		// get current operator numeric
		String operator = getOperatorNumeric(context);

		// The operator numeric must be longer than three characters, so at least one MNC digit
		// follows the MCC; "310260" yields "310" when not roaming, while "310" alone yields blank.
		if (null != operator && operator.length() > 3) {
			if (!isRoaming(context)) {
				// MCC is first 3 chars
				mcc = operator.substring(0, 3);
			}
		}
		return mcc;
	}

	/**
	 * Filled once from getCountryCode; values repeat across keys, for example "310" through "316"
	 * all map to "1" and "404" and "405" both map to "91".
	 */
	private static void initOperatorMccs() {

		operatorMccs.put("289", "995");
		operatorMccs.put("412", "93");
		operatorMccs.put("276", "355");
		operatorMccs.put("603", "213");
		operatorMccs.put("544", "1684");
		operatorMccs.put("213", "376");
		operatorMccs.put("631", "244");
		operatorMccs.put("365", "1264");
		operatorMccs.put("344", "1268");
		operatorMccs.put("722", "54");
		operatorMccs.put("283", "374");
		operatorMccs.put("363", "297");
		operatorMccs.put("505", "61");
		operatorMccs.put("232", "43");
		operatorMccs.put("400", "994");
		operatorMccs.put("364", "1242");
		operatorMccs.put("426", "973");
		operatorMccs.put("470", "880");
		operatorMccs.put("342", "1246");
		operatorMccs.put("257", "375");
		operatorMccs.put("206", "32");
		operatorMccs.put("702", "501");
		operatorMccs.put("616", "229");
		operatorMccs.put("350", "1441");
		operatorMccs.put("402", "975");
		operatorMccs.put("736", "591");
		operatorMccs.put("218", "387");
		operatorMccs.put("652", "267");
		operatorMccs.put("724", "55");
		operatorMccs.put("348", "1284");
		operatorMccs.put("528", "673");
		operatorMccs.put("284", "359");
		operatorMccs.put("613", "226");
		operatorMccs.put("642", "257");
		operatorMccs.put("456", "855");
		operatorMccs.put("624", "237");
		operatorMccs.put("302", "1");
		operatorMccs.put("625", "238");
		operatorMccs.put("346", "1345");
		operatorMccs.put("623", "236");
		operatorMccs.put("622", "235");
		operatorMccs.put("730", "56");
		operatorMccs.put("460", "86");
		operatorMccs.put("732", "57");
		operatorMccs.put("654", "269");
		operatorMccs.put("629", "242");
		operatorMccs.put("548", "682");
		operatorMccs.put("712", "506");
		operatorMccs.put("612", "225");
		operatorMccs.put("219", "385");
		operatorMccs.put("368", "53");
		operatorMccs.put("280", "357");
		operatorMccs.put("230", "420");
		operatorMccs.put("630", "243");
		operatorMccs.put("238", "45");
		operatorMccs.put("638", "253");
		operatorMccs.put("366", "1767");
		operatorMccs.put("370", "1809");
		operatorMccs.put("514", "670");
		operatorMccs.put("740", "593");
		operatorMccs.put("602", "20");
		operatorMccs.put("706", "503");
		operatorMccs.put("627", "240");
		operatorMccs.put("657", "291");
		operatorMccs.put("248", "372");
		operatorMccs.put("636", "251");
		operatorMccs.put("288", "298");
		operatorMccs.put("542", "679");
		operatorMccs.put("244", "358");
		operatorMccs.put("208", "33");
		operatorMccs.put("742", "594");
		operatorMccs.put("547", "689");
		operatorMccs.put("628", "241");
		operatorMccs.put("607", "220");
		operatorMccs.put("282", "995");
		operatorMccs.put("262", "49");
		operatorMccs.put("620", "233");
		operatorMccs.put("266", "350");
		operatorMccs.put("202", "30");
		operatorMccs.put("290", "299");
		operatorMccs.put("352", "1473");
		operatorMccs.put("340", "590");
		operatorMccs.put("535", "1671");
		operatorMccs.put("704", "502");
		operatorMccs.put("611", "224");
		operatorMccs.put("632", "245");
		operatorMccs.put("738", "592");
		operatorMccs.put("372", "509");
		operatorMccs.put("708", "504");
		operatorMccs.put("454", "852");
		operatorMccs.put("216", "36");
		operatorMccs.put("274", "354");
		operatorMccs.put("404", "91");
		operatorMccs.put("405", "91");
		operatorMccs.put("510", "62");
		operatorMccs.put("432", "98");
		operatorMccs.put("418", "964");
		operatorMccs.put("272", "353");
		operatorMccs.put("425", "972");
		operatorMccs.put("222", "39");
		operatorMccs.put("338", "1876");
		operatorMccs.put("441", "81");
		operatorMccs.put("440", "81");
		operatorMccs.put("416", "962");
		operatorMccs.put("401", "7");
		operatorMccs.put("639", "254");
		operatorMccs.put("545", "686");
		operatorMccs.put("467", "850");
		operatorMccs.put("450", "82");
		operatorMccs.put("419", "965");
		operatorMccs.put("437", "996");
		operatorMccs.put("457", "856");
		operatorMccs.put("247", "371");
		operatorMccs.put("415", "961");
		operatorMccs.put("651", "266");
		operatorMccs.put("618", "231");
		operatorMccs.put("606", "218");
		operatorMccs.put("295", "423");
		operatorMccs.put("246", "370");
		operatorMccs.put("270", "352");
		operatorMccs.put("455", "853");
		operatorMccs.put("294", "389");
		operatorMccs.put("646", "261");
		operatorMccs.put("650", "265");
		operatorMccs.put("502", "60");
		operatorMccs.put("472", "960");
		operatorMccs.put("610", "223");
		operatorMccs.put("278", "356");
		operatorMccs.put("551", "692");
		operatorMccs.put("534", "1670");
		operatorMccs.put("609", "222");
		operatorMccs.put("617", "230");
		operatorMccs.put("334", "52");
		operatorMccs.put("550", "691");
		operatorMccs.put("259", "373");
		operatorMccs.put("212", "377");
		operatorMccs.put("428", "976");
		operatorMccs.put("297", "382");
		operatorMccs.put("354", "1664");
		operatorMccs.put("604", "212");
		operatorMccs.put("643", "258");
		operatorMccs.put("414", "95");
		operatorMccs.put("649", "264");
		operatorMccs.put("536", "674");
		operatorMccs.put("429", "977");
		operatorMccs.put("204", "31");
		operatorMccs.put("362", "599");
		operatorMccs.put("546", "687");
		operatorMccs.put("530", "64");
		operatorMccs.put("710", "505");
		operatorMccs.put("614", "227");
		operatorMccs.put("621", "234");
		operatorMccs.put("242", "47");
		operatorMccs.put("422", "968");
		operatorMccs.put("410", "92");
		operatorMccs.put("552", "680");
		operatorMccs.put("423", "970");
		operatorMccs.put("714", "507");
		operatorMccs.put("537", "675");
		operatorMccs.put("744", "595");
		operatorMccs.put("716", "51");
		operatorMccs.put("515", "63");
		operatorMccs.put("260", "48");
		operatorMccs.put("268", "351");
		operatorMccs.put("330", "1787");
		operatorMccs.put("427", "974");
		operatorMccs.put("647", "262");
		operatorMccs.put("226", "40");
		operatorMccs.put("250", "7");
		operatorMccs.put("635", "250");
		operatorMccs.put("356", "1869");
		operatorMccs.put("358", "1758");
		operatorMccs.put("308", "508");
		operatorMccs.put("360", "1784");
		operatorMccs.put("549", "685");
		operatorMccs.put("292", "378");
		operatorMccs.put("626", "239");
		operatorMccs.put("420", "966");
		operatorMccs.put("608", "221");
		operatorMccs.put("220", "381");
		operatorMccs.put("633", "248");
		operatorMccs.put("619", "232");
		operatorMccs.put("525", "65");
		operatorMccs.put("231", "421");
		operatorMccs.put("293", "386");
		operatorMccs.put("540", "677");
		operatorMccs.put("637", "252");
		operatorMccs.put("655", "27");
		operatorMccs.put("214", "34");
		operatorMccs.put("413", "94");
		operatorMccs.put("634", "249");
		operatorMccs.put("746", "597");
		operatorMccs.put("653", "268");
		operatorMccs.put("240", "46");
		operatorMccs.put("228", "41");
		operatorMccs.put("417", "963");
		operatorMccs.put("466", "886");
		operatorMccs.put("436", "992");
		operatorMccs.put("640", "255");
		operatorMccs.put("520", "66");
		operatorMccs.put("615", "228");
		operatorMccs.put("539", "676");
		operatorMccs.put("374", "1868");
		operatorMccs.put("605", "216");
		operatorMccs.put("286", "90");
		operatorMccs.put("438", "993");
		operatorMccs.put("376", "1649");
		operatorMccs.put("641", "256");
		operatorMccs.put("255", "380");
		operatorMccs.put("424", "971");
		operatorMccs.put("430", "971");
		operatorMccs.put("431", "971");
		operatorMccs.put("235", "44");
		operatorMccs.put("234", "44");
		operatorMccs.put("310", "1");
		operatorMccs.put("311", "1");
		operatorMccs.put("312", "1");
		operatorMccs.put("313", "1");
		operatorMccs.put("314", "1");
		operatorMccs.put("315", "1");
		operatorMccs.put("316", "1");
		operatorMccs.put("332", "1340");
		operatorMccs.put("748", "598");
		operatorMccs.put("434", "998");
		operatorMccs.put("541", "678");
		operatorMccs.put("225", "39");
		operatorMccs.put("734", "58");
		operatorMccs.put("452", "84");
		operatorMccs.put("543", "681");
		operatorMccs.put("421", "967");
		operatorMccs.put("645", "260");
		operatorMccs.put("648", "263");

	}

	/**
	 * Fills the table of default MCCs per Locale, used to guess the MCC when none is available
	 */
	private static void initLocaleMccs() {
		localeMccs.put(Locale.CANADA, "302");
		localeMccs.put(Locale.CANADA_FRENCH, "302");
		localeMccs.put(Locale.CHINA, "460");
		localeMccs.put(Locale.CHINESE, "460");
		// ENGLISH carries no country, so it matches only a plain "en" default locale; "en_US"
		// matches the US entry below instead.
		localeMccs.put(Locale.ENGLISH, "310");
		localeMccs.put(Locale.FRANCE, "208");
		localeMccs.put(Locale.FRENCH, "208");
		localeMccs.put(Locale.GERMAN, "262");
		localeMccs.put(Locale.GERMANY, "262");
		localeMccs.put(Locale.ITALIAN, "222");
		localeMccs.put(Locale.ITALY, "222");
		localeMccs.put(Locale.JAPAN, "441");
		localeMccs.put(Locale.JAPANESE, "441");
		localeMccs.put(Locale.KOREA, "450");
		localeMccs.put(Locale.KOREAN, "450");
		// PRC, CHINA and SIMPLIFIED_CHINESE are all the same zh_CN Locale, so this "455" is
		// replaced by the SIMPLIFIED_CHINESE put below and zh_CN ends up mapped to "460"; the
		// order of these puts decides the result.
		localeMccs.put(Locale.PRC, "455");
		localeMccs.put(Locale.SIMPLIFIED_CHINESE, "460");
		localeMccs.put(Locale.TAIWAN, "466");
		localeMccs.put(Locale.TRADITIONAL_CHINESE, "466");
		localeMccs.put(Locale.UK, "235");
		localeMccs.put(Locale.US, "310");
	}

	/**
	 * Returns the IMSI, "0" when the SIM is absent, blank when telephony is not present
	 *
	 * @return IMSI
	 */
	private static String getImsi(Context context) {
		String imsi = null;
		// An exception from any TelephonyManager call is logged and the method carries on with
		// whatever IMSI was read so far, which ends as blank if nothing was read.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyManager.getSubscriberId();
			// With no SIM, only a CDMA phone that still reports an IMSI keeps it; every other case
			// returns "0" at once, before the telephony feature check below runs.
			if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				// Even if Sim is absent it can return IMSI for CDMA
				if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && imsi != null) {
					if (Logger2.isLoggable("DeviceUtils", Log.DEBUG)) {
						Logger2.debug("DeviceUtils", "Special case Sim state is absent but IMSI is available IMSI - " + imsi);
					}

				} else {
					return "0";
				}
			}
		} catch (Exception ex) {
			Logger2.error("DeviceUtils","Exception in trying to get current IMSI", ex);
		}
		// When the telephony feature is missing, any IMSI read above is discarded and blank is
		// returned.
		if (!hasTelephony(context)) {
			Logger2.debug("DeviceUtils","Device says that telephony hardware is not present! Send blank IMSI");
			imsi = null;
		}
		return imsi != null ? imsi : "";
	}

	/**
	 * Reports roaming if the platform says so; otherwise compares the MCC at the start of the IMSI
	 * with the first three digits of the network operator. Example: IMSI "310260000000000" and
	 * network operator "23415" give "234", which the IMSI does not start with, so the result is
	 * true.
	 */
	public static boolean isRoaming(Context context) {
		Logger2.debug("DeviceUtils","isDeviceRoaming");
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// First line of defense the standard API
		if (telephonyManager.isNetworkRoaming()) {
			Logger2.debug("DeviceUtils","Device is Roaming");
			return true;
		}
		// Second line of defense: compare the IMSI with the network operator
		String networkOperator = null;
		String imsi = null;
		try {
			networkOperator = telephonyManager.getNetworkOperator();
			imsi = telephonyManager.getSubscriberId();
		} catch (Exception e) {
			Logger2.warn("DeviceUtils","operator or imsi exception: ", e);
		}
		// The comparison is skipped and false returned when the IMSI is null or 6 to 12 characters
		// long, or the network operator is empty or shorter than three characters.
		if ((imsi == null)
				|| ((imsi.length() > 5) && (imsi.length() < 13))
				|| TextUtils.isEmpty(networkOperator) || (networkOperator.length() < 3)) {
			Logger2.debug("DeviceUtils","Can't determin roaming state");
		} else {
			if (Logger2.isLoggable("DeviceUtils", Log.DEBUG)) {
				Logger2.debug("DeviceUtils","imsi " + imsi + "networkOperator " + networkOperator);
			}
			// The length check above guarantees at least three characters here, so the substring
			// cannot fail.
			return !imsi.startsWith(networkOperator.substring(0, 3));
		}
		return false;
	}

	/**
	 * Get defalult MCC belonging to the Locale
	 *
	 * @param locale
	 * @return default MCC for given locale
	 */
	public static String getMccForLocale(Locale locale) {
		// returns 310 if no match
		String mcc = localeMccs.get(locale);
		// Lookup uses Locale equality on language, country and variant, so a locale such as en_IN
		// does not match the plain ENGLISH entry and gets the default below.
		if (mcc == null) {
			mcc = "310";
		}
		return mcc;
	}

	/**
	 * Returns true when the SDK level is below 7, when it cannot be parsed, and for the emulator
	 * models "sdk" and "google_sdk"; otherwise the PackageManager decides from the telephony
	 * feature.
	 */
	public static boolean hasTelephony(Context context) {
		// since Build.VERSION.SDK_INT not supported for API level less than 4
		int sdk = 3;
		try {
			// Build.VERSION.SDK is a string; a parse failure is only logged and sdk stays at 3,
			// which leads to the true result below.
			sdk = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception ex) {
			if (Logger2.isLoggable("DeviceUtils", Log.DEBUG)) {
				Logger2.error("DeviceUtils","Error in parsing  " + Build.VERSION.SDK, ex);
			}
		}
		// android.hardware.telephony available in level 7 and above
		if (sdk >= 7) {
			// Google simulator do not have telephony so bypass the check
			if (getDeviceModel().equalsIgnoreCase("sdk")
					|| getDeviceModel().equalsIgnoreCase("google_sdk")) {
				return true;
			}
			return context.getPackageManager().hasSystemFeature("android.hardware.telephony");
		}
		// default below level 7
		return true;
	}

	/**
	 * Returns Build.MODEL unchanged, unlike getModel, which substitutes "unknown".
	 */
	static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Get the Mobile Network Code number
	 *
	 * @param context
	 * @return the MNC or blank
	 */
	public static String getMnc(Context context) {
		String mnc = "";
		// get current operator numeric
		String operator = getOperatorNumeric(context);
		// Everything after the three-digit MCC is returned, so "310260" yields "260" and "4041"
		// yields "1"; three characters or fewer yield blank.
		if (null != operator && operator.length() > 3) {
			// MNC is next 2/3 chars
			mnc = operator.substring(3);
		}
		return mnc;
	}

	/**
	 * Tries three sources in order: the SIM operator, then, on CDMA phones only, the
	 * ro.cdma.home.operator.numeric system property, then the network operator. The network
	 * operator is returned even when it fails isValidOperator, and an exception leaves whatever
	 * value was last read, which starts blank.
	 */
	public static String getOperatorNumeric(Context context) {
		String op = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			op = telephonyManager.getSimOperator();
			if (!isValidOperator(op)) {
				op = "";
				if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
					try {
						// android.os.SystemProperties is not public API, so it is reached by
						// reflection; any failure is logged and leaves op blank, which sends the
						// method on to the network operator.
						Class<?> c = Class
								.forName("android.os.SystemProperties");
						Method get = c.getMethod("get", new Class[] {String.class});
						op = (String) get.invoke(null, new Object[] { "ro.cdma.home.operator.numeric" });
					} catch (Exception e) {
						Logger2.error("DeviceUtils","Exception thrown get operator of CDMA", e);
					}

				}
			}

			if (!isValidOperator(op)) {
				op = telephonyManager.getNetworkOperator();
			}

		} catch (Exception ex) {
			Logger2.error("DeviceUtils","Exception thrown getOperator ", ex);
		}
		return op;
	}

	/**
	 * Valid means non-null, longer than three characters and not starting with "000": "310260"
	 * passes, while "310" and "000000" fail.
	 */
	private static boolean isValidOperator(String op) {
		if (null != op) {
			if (op.length() > 3) {
				String sub = op.substring(0, 3);
				if (!sub.equals("") && !sub.equals("000")) {
					return true;
				}
			}

		}
		return false;
	}

}
