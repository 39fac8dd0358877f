/*
 * Encodes and decodes standard Base64 byte arrays by delegating to the JDK's java.util.Base64
 * encoder and decoder.
 */
package com.zendarel.sdk;

/** Base64 over java.util.Base64 (AESUtil). */
public class Base64 {
	public static byte[] encodeBase64(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decodeBase64(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
