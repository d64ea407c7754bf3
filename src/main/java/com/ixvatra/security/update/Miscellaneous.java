/*
 * Static helpers for lowercase hex encoding and null-or-empty string checks.
 */
package com.ixvatra.security.update;

public class Miscellaneous {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/** 小写十六进制 */
	public static String encodeHex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift drops sign extension, so byte 0xAB yields 'a' then 'b'.
			out[i * 2] = HEX[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[data[i] & 0x0f];
		}
		return new String(out);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
