/*
 * Pads the message as RFC 1321 says, then runs each 64-byte block through 64 steps that mix it
 * into four 32-bit words, which are finally printed as hex. Java int arithmetic wraps modulo 2^32,
 * and every addition here relies on that.
 */
package com.bradetor.util;

/**
 * MD5 (RFC 1321), for BradetorCommon.getMd5Hash where MessageDigest has no MD5.
 */
public class MD5 {

	private static final int[] SHIFTS = {
		7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
		5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
		4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
		6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21 };

	private static final int[] T = new int[64];
	static {
		// T[i] is the integer part of |sin(i+1)|·2^32. The double goes through long first because
		// a direct cast to int would clamp values above Integer.MAX_VALUE, while a long-to-int
		// cast keeps the low 32 bits.
		for (int i = 0; i < 64; i++)
			T[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
	}

	/**
	 * The MD5 of msg.getBytes() as 32 lower-case hex digits.
	 */
	public static String getHashString(String msg) {
		byte[] message = msg.getBytes();
		// Padding: 0x80, zeros up to 56 mod 64, then the bit length, little-endian.
		int blocks = (message.length + 8) / 64 + 1;
		// There must be room for the message, the 0x80 byte and the 8-byte length. A 55-byte
		// message fits in one block, while a 56-byte one needs two, since (56+8)/64+1 is 2.
		byte[] padded = new byte[blocks * 64];
		System.arraycopy(message, 0, padded, 0, message.length);
		padded[message.length] = (byte) 0x80;
		long bits = (long) message.length * 8;
		for (int i = 0; i < 8; i++)
			padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));

		int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
		int[] m = new int[16];
		for (int block = 0; block < blocks; block++) {
			for (int i = 0; i < 16; i++) {
				int o = block * 64 + i * 4;
				// Bytes are read little-endian into words, as MD5 requires.
				m[i] = (padded[o] & 0xff) | (padded[o + 1] & 0xff) << 8 | (padded[o + 2] & 0xff) << 16 | (padded[o + 3] & 0xff) << 24;
			}
			int a = a0, b = b0, c = c0, d = d0;
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) { f = (b & c) | (~b & d); g = i; }
				else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
				else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
				else { f = c ^ (b | ~d); g = (7 * i) % 16; }
				int rotated = Integer.rotateLeft(a + f + T[i] + m[g], SHIFTS[i]);
				// The four registers rotate on each step, and only b takes the newly mixed value.
				a = d; d = c; c = b; b = b + rotated;
			}
			a0 += a; b0 += b; c0 += c; d0 += d;
		}

		StringBuilder sb = new StringBuilder();
		// The output is a0 to d0 in turn, with each word's bytes written lowest first.
		for (int word : new int[] { a0, b0, c0, d0 })
			for (int i = 0; i < 4; i++)
				sb.append(String.format("%02x", (word >>> (8 * i)) & 0xff));
		return sb.toString();
	}
}
