package com.bradetor.util;

import java.util.Base64;

/**
 * Base64 decoding for the signed license envelope. Line breaks inside the text are allowed.
 */
public class Base64Coder {

	public static byte[] decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	public static String decodeString(String s) {
		return new String(decode(s));
	}
}
