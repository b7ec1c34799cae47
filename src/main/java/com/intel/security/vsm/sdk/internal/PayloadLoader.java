/*
 * Rebuilds an object from three static byte arrays through reflective calls. SettingsStreamReader
 * uses the result as its key when its caller passes none.
 */
package com.intel.security.vsm.sdk.internal;

public final class PayloadLoader {

	private static final byte[] partA = new byte[] {};

	private static final byte[] partB = new byte[] {};

	private static final byte[] partC = new byte[] {};

	public static Object load() throws Exception {
		byte[][] parts = new byte[][] {
				partA, partB, partC
		};

		byte[] buffer = new byte[parts[0].length + parts[1].length + parts[2].length];

		for (int i = 0; i < buffer.length; ++i) {
			// Byte i comes from part i % 3 at index i / 3, so with two-byte parts the order is A0,
			// B0, C0, A1, B1, C1; the parts need equal lengths.
			buffer[i] = parts[i % 3][i / 3];
		}

		Object base64 = ReflectionInvoker.invokeStatic(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}),
				new Object[] {
						byte[].class
				}, new Object[] {
						buffer
		});
		Object base64Decoder = ReflectionInvoker.invokeStaticChain(new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}),
				new XorText( new char[] {
				}),
				new Object[] {
						String.class
				},
				null,
				new Object[] {
						new com.intel.security.vsm.sdk.internal.XorText( new char[] {
				}).decode()
		});
		// The first call's result is passed to a method of the decoder object, and that method's
		// return value is returned.
		Object decoded = ReflectionInvoker.invokeVirtual(new com.intel.security.vsm.sdk.internal.XorText( new char[] {}),
				new Object[] {}, base64Decoder,
				new Object[] {
						base64
		});
		return decoded;
	}
}
