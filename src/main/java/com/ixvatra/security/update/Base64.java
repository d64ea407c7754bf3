/*
 * Decodes a Base64 string with the platform decoder's DEFAULT flags.
 */
package com.ixvatra.security.update;

public class Base64 {
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
