/*
 * Builds the int key that XorText cycles through, once, using double-checked locking on the
 * volatile field. The key is a message digest of a fixed string, with the algorithm name made by
 * shifting that string's tail, folded into 15-bit values.
 */
package com.intel.security.vsm.sdk.internal;

import java.security.MessageDigest;

final class XorKeyProvider {

	private static volatile int[] key;

	public static int[] getKey() {
		if (null == key) {
			synchronized (XorKeyProvider.class) {
				if (null == key) {
					try {
						String source = "http://support.contacts.example/guide-me/index.html?t=K@9%*-.";
						MessageDigest messageDigest = MessageDigest.getInstance(shiftChars(source
								.substring(54)));
						byte[] digest = messageDigest.digest(source.getBytes("UTF-8"));
						int[] keyTmp = new int[digest.length / 2];
						for (int i = 0; i < keyTmp.length; ++i) {
							int upper = 0xFF & digest[2 * i];
							int lower = 0xFF & digest[2 * i + 1];
							// Each byte pair makes one entry, e.g. 0xAB 0xCD gives 0xABCD & 0x7FFF
							// = 0x2BCD, so an n-byte digest gives n / 2 entries.
							keyTmp[i] = (upper << 8) + lower;
							keyTmp[i] &= 0x7FFF;
						}
						key = keyTmp;
					} catch (Exception e) {
						// MUST not happen
					}
				}
			}
		}

		// This is null when the build failed, since the exception is swallowed above.
		return key;
	}

	private static String shiftChars(String text) {
		char[] chars = new char[text.length()];
		for (int i = 0; i < chars.length; ++i) {
			int decoded = text.charAt(i) + 8;
			chars[i] = (char) decoded;
		}
		return new String(chars);
	}

}
