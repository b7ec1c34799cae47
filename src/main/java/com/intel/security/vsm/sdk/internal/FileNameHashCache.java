package com.intel.security.vsm.sdk.internal;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Unsorted cache of directory paths, stored as hashes instead of the path
 * strings themselves.
 * </p>
 * <p>
 * This class can use MD5 as the hash source. Enable this by setting the
 * "useMd5FileCache" attribute of the "com.zenrivio.vsm" group to true. If MD5 is
 * unavailable, or if this attribute is not set to true, fall back on 32-bit
 * hashCode() values for the path insertion and lookup. The flag useMd5
 * indicates what was actually done when the class was constructed.
 * </p>
 */
public class FileNameHashCache implements PathCache {
	private static final String TAG = "FileNameHashCache";

	/*
	 * hashCode() values of paths, used if useMd5 == false.
	 */
	private final Set<Integer> hashes;

	/**
	 * true if the Set contains MD5 checksums of the path, and false if
	 * hashCode() is used on the path strings instead.
	 */
	private final boolean useMd5;

	/**
	 * Set of MD5 hashed paths, used if useMd5 == true.
	 */
	private final Set<String> pathHashes;

	private Md5Hasher md5Hasher;

	/**
	 * MD5 is used only when the attribute is true and MD5 can be created; otherwise
	 * String.hashCode() is used. Exactly one of pathHashes and hashes is non-null afterwards.
	 */
	public FileNameHashCache(final Context context) {
		BooleanLookup atts = new AttributesManagerDelegate(context)
				.lookup("com.zenrivio.vsm");
		boolean md5;
		if (null != atts) {
			md5 = atts.getBoolean("useMd5FileCache", false);
		} else {
			md5 = false;
		}
		if (md5) {
			try {
				md5Hasher = new Md5Hasher();
			} catch (NoSuchAlgorithmException e) {
				Logger2.info(TAG, "can not create MD5", e);
				md5Hasher = null;
			}
		}

		if (md5Hasher != null) {
			useMd5 = true;
			pathHashes = new HashSet<String>();
			hashes = null;
		} else {
			useMd5 = false;
			md5Hasher = null;
			pathHashes = null;
			hashes = new HashSet<Integer>();
		}
	}

	/**
	 * Adds a path, ensuring that it is marked as not ending in any path
	 * separator ('/') characters.
	 */
	@Override
	public void add(final String path) {
		// Null and empty paths are ignored.
		if ((path == null) || (path.length() < 1)) {
			return;
		}

		// ensure that there are no trailing slash characters.
		int endIndex = path.length() - 1;
		// Trailing slashes are stripped, so /sdcard/dir// is stored as /sdcard/dir, and a path
		// made only of slashes is stored as /.
		while ((endIndex >= 0) && (path.charAt(endIndex) == '/')) {
			--endIndex;
		}
		if (useMd5) {
			if (null != pathHashes) {
				String s = null;
				if (endIndex < 0) {
					s = md5Hasher.hash("/");
				} else {
					s = md5Hasher.hash(path.substring(0, endIndex + 1));
				}

				if (null != s) {
					pathHashes.add(s);
				}
			}
		} else {
			if (endIndex < 0) {
				hashes.add("/".hashCode());
			} else {
				hashes.add(path.substring(0, endIndex + 1).hashCode());
			}
		}
	}

	/**
	 * Clears all entries in the pathCache, so that a new cache can be
	 * constructed.
	 */
	@Override
	public void clear() {
		if (useMd5) {
			pathHashes.clear();
		} else {
			hashes.clear();
		}

	}

	/**
	 * Tests for a specific path in the pathCache.
	 * 
	 * @param path
	 *            the path to look up.
	 * @return true if the path is in the cache, else false.
	 */
	@Override
	public boolean contains(final String path) {
		// Lookups are not normalized as add is, so pass paths without a trailing slash, except the
		// root /. A null path throws NullPointerException.
		if (useMd5) {
			return (pathHashes.contains(md5Hasher.hash(path)));
		} else {
			return (hashes.contains(path.hashCode()));
		}
	}

	/**
	 * Checks the pathCache hashes for any path that is ancestral to this path,
	 * meaning that if it contains a signature, then the path in parameter
	 * <i>path</i> would also contain a signature, by implication.
	 */
	@Override
	public boolean containsAncestor(final String path) {
		if (path == null)
			return false;

		// Each '/' at position i checks the prefix before it. The full path itself is never
		// checked, so a path added directly is not its own ancestor.
		for (int i = -1; (i = path.indexOf('/', i + 1)) != -1
				/* not found */;) {
			if (i == 0) {
				// the root path "/" itself
				if (contains(path.substring(0, 1))) {
					return true;
				}
			} else {
				// don't include the slash, just put up to and not
				// including the slash, so that /path/to/x.exe will
				// check the paths "/", "/path", "/path/to"
				if (contains(path.substring(0, i))) {
					return true;
				}
			}
		}

		// reaching end of loop with no "true" results.
		return false;
	}

	/**
	 * MD5 hashing used by FileNameHashCache.
	 */
	static class Md5Hasher {
		private MessageDigest digest;

		public Md5Hasher() throws NoSuchAlgorithmException {
			digest = MessageDigest.getInstance("MD5");
		}

		/** gets MD5 and converts it to a hex string */
		synchronized public String hash(final String string) {
			// The MessageDigest is shared state, hence the synchronized method. The reset in
			// finally leaves it clean even when encoding fails.
			byte[] digestedBytes = null;
			try {
				digestedBytes = digest.digest(string.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				return null;
			} finally {
				digest.reset();
			}

			return toHex(digestedBytes);
		}

		/** converts bytes to a lowercase hex string */
		private String toHex(final byte[] digestedBytes) {
			StringBuffer sb = new StringBuffer(digestedBytes.length * 2);

			for (int i = 0; i < digestedBytes.length; ++i) {
				// Masking with 0xff avoids sign extension: byte -1 gives ff, and byte 5 gives 5,
				// padded to 05. A 16-byte MD5 gives 32 characters.
				String hex = Integer.toHexString(digestedBytes[i] & 0xff);

				if (hex.length() == 1) {
					sb.append("0");
				}

				sb.append(hex);
			}

			return sb.toString();
		}
	}
}
