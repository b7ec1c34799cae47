package com.intel.security.vsm.sdk.internal;

import java.nio.ByteOrder;

/**
 * Small block cipher working in place on 8-byte blocks; trailing bytes that
 * do not fill a whole block are left unchanged.
 */
final class XteaCipher {

  public static String encryptToHex(String text, byte[] key) {
    byte[] encryptResult = encrypt(text.getBytes(), key);

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < encryptResult.length; i++) {
      sb.append(String.format("%02x", encryptResult[i]));
    }
    return sb.toString();
  }

  public static byte[] encrypt(byte[] buf, byte[] key) {
    byte[] result = null;

    if (buf == null || key == null) {
      return result;
    }

    long v[] = new long[2];
    long k[] = new long[key.length / 4];
    long cal[] = new long[2];

    for (int i = 0; i < key.length / 4; i++) {
      k[i] = readNativeInt(key, i * 4);
    }

    result = buf;
    for (int i = 0; i < buf.length / 8; i++) {

      v[0] = readNativeInt(buf, i * 8);
      v[1] = readNativeInt(buf, i * 8 + 4);

      encryptBlock(v, cal, k);

      System.arraycopy(toNativeBytes(cal[0]), 0, result, i * 8, 4);
      System.arraycopy(toNativeBytes(cal[1]), 0, result, i * 8 + 4, 4);
    }

    return result;
  }

  private static void encryptBlock(long[] v, long[] cal, long[] k) {
    int num_rounds = 18;
    long v0 = v[0], v1 = v[1], sum = 0, i;
    long delta = 537266469L;
    long k0 = k[0], k1 = k[1], k2 = k[2], k3 = k[3]; // cache key
    for (i = 0; i < num_rounds; i++) {
      sum += delta;
      v0 += (v1 << 4) + (k0 ^ v1) + (sum ^ v1 << 5) + k1;
      v1 += (v0 << 4) + (k2 ^ v0) + (sum ^ v0 << 5) + k3;
    }
    cal[0] = v0;
    cal[1] = v1;
  }

  /**
   * Reads an integer from the specified array by the given offset. <br>
   * The byte sequence is dependent on the platform.
   * 
   * @param b the specified byte array
   * @param offset the offset from the specified byte array
   * 
   * @return the integer
   */
  private static long readNativeInt(byte[] b, int offset) {
    long value;
    if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
      value = ((b[offset++] & 0xff) | (b[offset++] & 0xff) << 8
          | (b[offset++] & 0xff) << 16 | b[offset++] << 24);
    else
      value = (b[offset++] << 24 | (b[offset++] & 0xff) << 16
          | (b[offset++] & 0xff) << 8 | (b[offset++] & 0xff));
    return value;
  }

  /**
   * Converts unsigned int to a byte array. <br>
   * The byte sequence is dependent on the platform.
   * 
   * @param u the unsigned int
   * @return the byte array
   */
  private static byte[] toNativeBytes(long u) {
    byte[] p = new byte[4];
    if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
      p[0] = (byte) (u & 0x000000ff);
      p[1] = (byte) ((u >> 8) & 0x000000ff);
      p[2] = (byte) ((u >> 16) & 0x000000ff);
      p[3] = (byte) ((u >> 24) & 0x000000ff);
    } else {
      p[0] = (byte) ((u >> 24) & 0x000000ff);
      p[1] = (byte) ((u >> 16) & 0x000000ff);
      p[2] = (byte) ((u >> 8) & 0x000000ff);
      p[3] = (byte) (u & 0x000000ff);
    }
    return p;
  }
}
