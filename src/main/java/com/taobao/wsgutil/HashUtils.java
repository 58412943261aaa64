/*
 * Hashes the UTF-8 bytes of a string with a named MessageDigest algorithm and returns lowercase
 * hex; an unknown algorithm name throws NoSuchAlgorithmException.
 */
package com.taobao.wsgutil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

	public static String hash(String text, String algorithm) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		return HexUtils.byteArrayToHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
