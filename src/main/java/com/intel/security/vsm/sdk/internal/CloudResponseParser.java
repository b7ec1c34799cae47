/*
 * Turns the XML text of a cloud scan reply into a ScanResponse. parse builds a DOM, copies any
 * error code and message from the first error element, then hands each app element to parseApp,
 * which fills one AppResult and appends it to the shared result. Reputation and malware data come
 * from parseReputation, parseProps, parseMwInfo and parseUrlEntries, and single-letter codes
 * become integers through parseLevel, parseRating and parseStatus. The result and response fields
 * carry state between these helpers during one parse call, so an instance should run one parse at
 * a time.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.text.TextUtils;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CloudResponseParser {
	/**
	 * Rebuilt at the start of every parse call and filled in place by parseError and parseApp.
	 */
	private ScanResponse result = null;
	private Element response = null;

	public CloudResponseParser(Context context) {
	}

	public ScanResponse parse(String content, String locale,
			List<AppInfo> scanobj) throws Exception {

		result = new ScanResponse();

		DocumentBuilder db = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(content));
		Document doc = db.parse(is);

		NodeList nodes;

		nodes = doc.getElementsByTagName("response");
		// Only the first response element is used; any later ones are ignored.
		response = nodes.getLength() >= 1 ? (Element) nodes.item(0) : null;
		if (response != null) {
			parseError(response);
		}

		// Copies scanobj so the matching step in parseApp can remove entries without touching the
		// caller's list.
		List<AppInfo> requests = new LinkedList<AppInfo>();
		requests.addAll(scanobj);
		nodes = response.getElementsByTagName("app");
		if (nodes != null && nodes.getLength() >= 1) {
			for (int i = 0; i < nodes.getLength(); i++){
				parseApp((Element) nodes.item(i), requests);
			}
		}

		return result;
	}

	/**
	 * Reads only the first error element at any depth; a missing or non-numeric code attribute
	 * becomes -1, and the message is the element's full text content.
	 */
	private void parseError(Element response) {
		NodeList nodes = response.getElementsByTagName("error");
		Element elem;

		if (nodes == null || nodes.getLength() < 1)
			return;

		elem = (Element) nodes.item(0);
		result.errCode = strToInt(elem.getAttribute("code"), -1);
		result.errMsg = elem.getTextContent();
	}

	/**
	 * Builds one AppResult from an app element. The archivePath is recovered by matching the hash
	 * against the still-unmatched requests; the first match is taken and removed, so two replies
	 * with the same hash pair with two separate requests. Child lookups use getElementsByTagName,
	 * which matches at any depth, and each one takes only the first hit.
	 */
	private void parseApp(Element elem, List<AppInfo> scanobj) {
		NodeList nodes;
		ScanResponse.AppResult item = new ScanResponse.AppResult();
		item.app = new AppInfo();

		//  App hash and version
		item.app.appHash = elem.getAttribute("hash");
		// A missing or non-numeric ver attribute gives -1.
		item.app.versionCode = strToInt(elem.getAttribute("ver"), -1);
		item.app.packageName = elem.getAttribute("name");
		if (scanobj != null) {
			for (AppInfo p : scanobj) {
				if (p.appHash.equals(item.app.appHash)) {
					item.app.archivePath = p.archivePath;
					// Leaving the loop right after remove keeps the for-each iterator from
					// stepping over the changed list.
					scanobj.remove(p);
					break;
				}
			}
		}

		//  scan result
		nodes = elem.getElementsByTagName("result");
		if (nodes.getLength() >= 1) {
			item.result = strToInt(nodes.item(0).getTextContent(), -1);
		}

		//  prevalence
		nodes = elem.getElementsByTagName("prevalence");
		if (nodes.getLength() >= 1) {
			// The prevalence text is stored as lastUsedTime; non-numeric text gives 0.
			item.app.lastUsedTime = strToLong(nodes.item(0).getTextContent(), 0);
		}

		//  category
		nodes = elem.getElementsByTagName("appCategory");
		if (nodes.getLength() >= 1) {
			item.app.category = nodes.item(0).getTextContent();
		}

		// Searched across the whole app element, so a code element nested anywhere inside it
		// matches.
		nodes = elem.getElementsByTagName("code");
		if (nodes.getLength() >= 1) {
			item.app.categoryCode = nodes.item(0).getTextContent();
		}

		//  first/last seen
		nodes = elem.getElementsByTagName("firstFoundDate");
		if (nodes.getLength() >= 1) {
			item.app.firstFoundTime = DateUtils.parseTime(nodes.item(0).getTextContent());
		}

		nodes = elem.getElementsByTagName("updatedDate");
		if (nodes.getLength() >= 1) {
			item.app.updatedTime = DateUtils.parseTime(nodes.item(0).getTextContent());
		}

		//  source
		nodes = elem.getElementsByTagName("source");
		if (nodes.getLength() >= 1) {
			if (item.app.markets == null) {
				item.app.markets = new LinkedList<String>();
			}
			// Only the first source element is added, appended to any list already present.
			item.app.markets.add(nodes.item(0).getTextContent());
		}

		//  reputation
		nodes = elem.getElementsByTagName("reputation");
		if (nodes.getLength() >= 1) {
			Element reputation = (Element) nodes.item(0);
			NodeList subnodes = reputation.getElementsByTagName("trust");
			if (subnodes.getLength() >= 1) {
				// Only the first trust element under the first reputation element is read.
				item.detail = parseReputation((Element) subnodes.item(0), item.app.packageName);
			}
		} 

		//  malware info
		nodes = elem.getElementsByTagName("prop");
		if (nodes.getLength() >= 1) {
			// Malware details from props are filled here only when the reputation step left them
			// null; a ReputationResult is created first if no trust element existed.
			if (item.detail == null) {
				item.detail = new ReputationResult(item.app.packageName);
			}
			if (item.detail.details == null) {
				item.detail.details = parseMwInfo(nodes);
			}
		}

		//  add result to list
		result.results.add(item);
	}

	/**
	 * Scores default to 0 when their text is not numeric; the rating letter maps through
	 * parseLevel.
	 */
	private ReputationResult parseReputation(Element reputation, String pkgname) {
		ReputationResult item = new ReputationResult(pkgname);
		NodeList nodes;

		//  score
		nodes = reputation.getElementsByTagName("score");
		if (nodes.getLength() >= 1) {
			item.score = strToInt(nodes.item(0).getTextContent(), 0);
		}

		//  developer score
		nodes = reputation.getElementsByTagName("devScore");
		if (nodes.getLength() >= 1) {
			item.devScore = strToInt(nodes.item(0).getTextContent(), 0);
		}

		//  rating
		nodes = reputation.getElementsByTagName("rating");
		if (nodes.getLength() >= 1) {
			item.rating = parseLevel(nodes.item(0).getTextContent());
		}

		//  description & details
		nodes = reputation.getElementsByTagName("prop");
		if (nodes.getLength() >= 1) {
			// The same prop list feeds both calls: parseProps keeps the descriptive entries and
			// parseMwInfo picks out the malware ones.
			item.descriptions = parseProps(nodes);
			item.details = parseMwInfo(nodes);
		}

		//  risky urls
		nodes = reputation.getElementsByTagName("url");
		if (nodes.getLength() >= 1) {
			item.riskyUrls = parseUrlEntries(nodes);
		}

		return item;
	}

	/**
	 * Builds one Descriptor per prop except the three malware props handled by parseMwInfo; the
	 * name attribute becomes label, the text becomes value, group becomes extra and the rating
	 * letter becomes count.
	 */
	private List<Descriptor> parseProps(NodeList nodes) {
		List<Descriptor> props = new LinkedList<Descriptor>();
		Descriptor d;

		for (int i = 0; i < nodes.getLength(); i++) {
			String name = ((Element) nodes.item(i)).getAttribute("name");
			if ("mwname".equalsIgnoreCase(name)
					|| "mwtype".equalsIgnoreCase(name)
					|| "mwtypesdb".equalsIgnoreCase(name)) {
				continue;
			}
			d = new Descriptor();
			d.label = ((Element) nodes.item(i)).getAttribute("name");
			d.value = nodes.item(i).getTextContent();
			d.extra = ((Element) nodes.item(i)).getAttribute("group");
			d.count = parseRating(((Element) nodes.item(i)).getAttribute("rating"));

			props.add(d);
		}

		return props;
	}

	/**
	 * Each url element yields one RiskyUrl even when its name or rating child is missing, leaving
	 * that field at its default.
	 */
	private List<RiskyUrl> parseUrlEntries(NodeList nodes) {
		List<RiskyUrl> urls = new LinkedList<RiskyUrl>();
		RiskyUrl item;
		NodeList temp;

		for (int i = 0; i < nodes.getLength(); i++) {
			item = new RiskyUrl();

			temp = ((Element) nodes.item(i)).getElementsByTagName("name");
			if (temp.getLength() >= 1) {
				item.url = temp.item(0).getTextContent();
			}

			temp = ((Element) nodes.item(i)).getElementsByTagName("rating");
			if (temp.getLength() >= 1) {
				item.rating = parseStatus(temp.item(0).getTextContent());
			}

			urls.add(item);
		}

		return urls;
	}

	/**
	 * Returns null when none of mwname, mwtype or mwtypesdb appears; otherwise a ThreatDetail
	 * where type stays 0 and typedb stays -1 if absent or not an integer. Later props of the same
	 * name overwrite earlier ones.
	 */
	private ThreatDetail parseMwInfo(NodeList nodes) {
		boolean hasMwname = false;
		String name = null, family = null;
		String mwname;
		int type = 0, typedb = -1;
		Element elem;
		int pos;

		for (int i = 0; i < nodes.getLength(); i++) {
			elem = (Element) nodes.item(i);
			String tag = elem.getAttribute("name");
			if ("mwname".equalsIgnoreCase(tag)) {
				hasMwname = true;
				mwname = elem.getTextContent();
				if (!TextUtils.isEmpty(mwname)) {
					// Splits at the last dot: a.b.c gives name a.b and family c; with no dot, or a
					// dot only at index 0, the whole text is the name and family is null.
					pos = mwname.lastIndexOf('.');
					if (pos <= 0) {
						name = mwname;
						family = null;
					} else {
						name = mwname.substring(0, pos);
						family = mwname.substring(pos + 1);
					}
				}
			} else if ("mwtype".equalsIgnoreCase(tag)) {
				hasMwname = true;
				try {
					type = Integer.parseInt(elem.getTextContent());
				} catch (Exception e) {
				}
			} else if ("mwtypesdb".equalsIgnoreCase(tag)) {
				hasMwname = true;
				try {
					typedb = Integer.parseInt(elem.getTextContent());
				} catch (Exception e) {
				}
			}
		}

		if (!hasMwname) {
			return null;
		}

		return new ThreatDetail(name, family, type, typedb);
	}

	/**
	 * Returns def for null, empty or non-numeric input, so strToInt("12x", -1) gives -1.
	 */
	private static int strToInt(String value, int def) {
		int ret = def;
		try {
			ret = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			Logger2.debug("CloudResponseParser", "strToInt()", e);
		}

		return ret;
	}

	private static long strToLong(String value, int def) {
		long ret = def;
		try {
			ret = Long.parseLong(value);
		} catch (NumberFormatException e) {
			Logger2.debug("CloudResponseParser", "strToLong()", e);
		}

		return ret;
	}

	/**
	 * Ignoring case, H gives 4, M gives 3, L gives 2, G gives 1, and anything else, null included,
	 * gives 0.
	 */
	private int parseLevel(String stats) {
		if ("H".equalsIgnoreCase(stats)) {
			return 4;
		} else if ("G".equalsIgnoreCase(stats)) {
			return 1;
		} else if ("L".equalsIgnoreCase(stats)) {
			return 2;
		} else if ("M".equalsIgnoreCase(stats)) {
			return 3;
		} else {
			return 0;
		}
	}

	/**
	 * Ignoring case, R gives 4, O gives 3, Y gives 2, G gives 1, and anything else gives 0.
	 */
	private int parseRating(String stats) {
		if ("R".equalsIgnoreCase(stats)) {
			return 4;
		} else if ("O".equalsIgnoreCase(stats)) {
			return 3;
		} else if ("Y".equalsIgnoreCase(stats)) {
			return 2;
		} else if ("G".equalsIgnoreCase(stats)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * R gives 3, Y gives 2 and G gives 0; any other value, null included, gives 1, so an unknown
	 * letter ranks above G.
	 */
	private int parseStatus(String stats) {
		if ("R".equalsIgnoreCase(stats)) {
			return 3;
		} else if ("G".equalsIgnoreCase(stats)) {
			return 0;
		} else if ("Y".equalsIgnoreCase(stats)) {
			return 2;
		} else {
			return 1;
		}
	}

	static class DateUtils {
		/**
		 * One SimpleDateFormat is shared by all callers; that class is not thread-safe, hence the
		 * lock around each use.
		 */
		static SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);

		/**
		 * Returns epoch milliseconds, or -1 for empty or unparseable text.
		 */
		static long parseTime(String value) {
			if (TextUtils.isEmpty(value)) {
				return -1;
			}

			synchronized (format) {
				format.setTimeZone(TimeZone.getTimeZone("UTC"));

				try {
					StringBuffer buf = new StringBuffer(value);
					int len = buf.length();
					// The last character is swapped for +0000 so the pattern's Z letter, which
					// expects a numeric offset, accepts text ending in a single-letter UTC marker.
					buf.replace(len - 1, len, "+0000");

					return format.parse(buf.toString()).getTime();
				} catch (ParseException e) {
					Logger2.debug("DateUtils", "parseTime()", e);
				}
			}

			return -1;
		}
	}
}
