/*
 * Decodes text by XOR-ing each stored char with the XorKeyProvider key, cycling through it: char i
 * uses entry i % length, so with 16 entries char 17 uses entry 1.
 */
package com.intel.security.vsm.sdk.internal;

public final class XorText {

	private final char[] chars;

	public XorText(char[] chars) {
		this.chars = chars;
	}

	public String decode() {
		char[] xored = xor(chars);
		return new String(xored);
	}

	private static char[] xor(char[] chars) {
		int[] xorKey = com.intel.security.vsm.sdk.internal.XorKeyProvider.getKey();

		char[] ret = new char[chars.length];

		for (int i = 0; i < chars.length; i++) {
			ret[i] = (char) (chars[i] ^ xorKey[i % xorKey.length]);
		}

		return ret;
	}

}
