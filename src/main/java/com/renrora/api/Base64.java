package com.renrora.api;

/**
 * Base64 encoding, as HTTP Basic authentication needs it.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
