/*
 * Decodes standard Base64 with the JDK decoder; malformed input throws IllegalArgumentException.
 */
package com.qualevo.basic;

public class Base64 {

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
