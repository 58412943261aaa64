/*
 * Encodes bytes as lowercase hex, two digits per byte. Masking after the shift keeps negative
 * bytes correct, so -1 gives "ff".
 */
package com.taobao.wsgutil;

public class HexUtils {

	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xf, 16));
			hex.append(Character.forDigit(b & 0xf, 16));
		}
		return hex.toString();
	}
}
