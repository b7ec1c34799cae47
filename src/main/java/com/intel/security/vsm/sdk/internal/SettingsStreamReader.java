/*
 * Decodes a Base64 settings stream into a string map. openDecrypted reads a leading key block
 * sized from the key's bit length and opens it with a first reflectively built object. From that
 * block it takes a wrapped key, a type name and key bytes, which set up a second object, and the
 * rest of the stream is read through that object. readMap then pulls alternating key and value
 * strings, each a length-prefixed UTF-8 blob, until the stream ends.
 */
package com.intel.security.vsm.sdk.internal;

import android.util.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public final class SettingsStreamReader {

	private static final com.intel.security.vsm.sdk.internal.XorText keyA = new com.intel.security.vsm.sdk.internal.XorText( new char[] {
		}), keyB =
			new com.intel.security.vsm.sdk.internal.XorText( new char[] {
		});

	public Map<String, String> readMap(InputStream encodedDataSource,
			Object rsaKey) throws Exception {

		Map<String, String> settings = new HashMap<String, String>();
		InputStream rawDecoded = new Base64InputStream(
				encodedDataSource, android.util.Base64.DEFAULT);
		InputStream decoded = openDecrypted(rawDecoded, rsaKey);

		// A clean end of stream where a key would start ends the map, and a key with no value
		// throws. For duplicate keys the last value wins.
		for (String key = readString(decoded); null != key; key = readString(decoded)) {
			String value = readString(decoded);
			if (null == value)
				throw new Exception();

			settings.put(key, value);
		}

		return settings;
	}

	private static InputStream openDecrypted(InputStream encryptedDataSource,
			Object rsaKey) throws Exception {

		if (null == rsaKey) {
			// With no key supplied, the object built by PayloadLoader is used.
			rsaKey = PayloadLoader.load();
		}

		XorText transformation = keyA;
		Object rsaTransaction = ReflectionInvoker.invokeStaticChain(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}),
				new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}), new Object[] {
							String.class
						},
						null, new Object[] { transformation.decode() });

		// The value 2 and the key go to a method of the first object before it reads the key
		// block.
		ReflectionInvoker.invokeVirtual(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}),
				new Object[] {}, rsaTransaction, new Object[] {
							2, rsaKey
		});
		int blockSize = ((BigInteger) ReflectionInvoker.invokeVirtual(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
			}), null,
					rsaKey, new Object[] {})).bitLength();
		// Converts bits to whole bytes, rounding up: (bits + 7) >> 3, so 2048 bits give 256 and
		// 2049 give 257. Addition binds tighter than the shift.
		blockSize = blockSize + 7 >> 3;

		byte[] keyBlock = readFully(encryptedDataSource, blockSize);
		// Builds an InputStream over the key block and the first object; the three fields below
		// are read from it in order.
		InputStream keyStream = (InputStream) ReflectionInvoker.invokeMethod(
				ReflectionInvoker.loadClass(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				})), new Object[] {}, new ByteArrayInputStream(keyBlock),
				rsaTransaction);

		byte[] symWrappedKey = readBlob(keyStream);
		String symType = readString(keyStream);
		byte[] symKey = readBlob(keyStream);

		Object symSpec = ReflectionInvoker.invokeStatic(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}),
				new Object[] {
						byte[].class, String.class
				}, new Object[] {
						symWrappedKey, symType
		});

		Object unWrappedKey = ReflectionInvoker.invokeStatic(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}),
				new Object[] {
						byte[].class
				}, new Object[] {
						symKey
		});

		String symTypeB = keyB.decode();

		Object symCipher = ReflectionInvoker.invokeStaticChain(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}),
				new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}), new Object[] {
							String.class
						},
						null, new Object[] { symTypeB });

		ReflectionInvoker.invokeVirtual(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}),
				new Object[] {}, symCipher, new Object[] {
					2, symSpec,
				unWrappedKey
		});

		// The rest of encryptedDataSource after the key block is read through a stream built from
		// it and symCipher.
		Object symmInputStream = ReflectionInvoker.invokeStatic(
				new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}), new Object[] {}, new Object[] {
						encryptedDataSource, symCipher
		});

		return (InputStream) symmInputStream;
	}

	private static String readString(InputStream source) throws Exception {
		byte[] bytes = readBlob(source);
		return null != bytes ? new String(bytes, "UTF-8") : null;
	}

	private static byte[] readBlob(InputStream source) throws Exception {
		int size = 0;
		int bits = 128;
		// Length prefix: 7 bits per byte, high bit set while more bytes follow
		for (int shift = 0; bits > 127; shift += 7) {
			// The low 7-bit group comes first, e.g. bytes 0x96 0x01 give 22 + (1 << 7) = 150. End
			// of stream before the first prefix byte returns null; later inside the prefix it
			// throws.
			if (0 > (bits = source.read())) {
				if (0 == shift)
					return null;
				throw new Exception();
			}
			size += (bits & 127) << shift;
		}

		byte[] blob = readFully(source, size);
		return blob;
	}

	private static byte[] readFully(InputStream source, int size)
			throws Exception {
		byte[] buffer = new byte[size];
		int offset = 0;
		int read;
		// Loops until size bytes have been read; end of stream before the buffer fills throws.
		while (0 <= (read = source.read(buffer, offset, buffer.length - offset))) {
			offset += read;
			if (offset >= buffer.length) {
				return buffer;
			}
		}
		throw new Exception();
	}

}
