/*
 * Encodes bytes as standard Base64 text by delegating to Base64.encodeBase64.
 */
package com.taobao.wsgutil;

public class Base64Utils {

	public static String encode(byte[] data) {
		return Base64.encodeBase64(data);
	}
}
