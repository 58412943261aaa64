package com.taobao.wsgutil;

public class Base64 {

	public static String encodeBase64(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @return the decoded bytes, or null when the text is not Base64
	 */
	public static byte[] decode(String text) {
		try {
			return java.util.Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
