/*
 * Symmetric ciphers for the sign and config code, all routed through doCipher. They cover AES/CBC
 * keyed from an app secret, AES/CBC keyed from an atlas secret and iv, RC4, and DES decryption of
 * config values. The public forms differ only in how they prepare key and text. appKey or atlasKey
 * build the key, utf8 and fromBase64 or fromCipherSide prepare the input, and toCipherSide or
 * Base64 shape the output. Null or empty strings fail with ErrInputData. Cipher failures become
 * ErrDataDecrypt when decrypting and ErrInputData otherwise.
 */
package com.taobao.wsgutil;

import com.taobao.wsgsvr.WsgException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XCryptionUtil {

	/**
	 * CBC needs a 16-byte iv, which appKey and atlasKey both supply.
	 */
	private static final String AES = "AES/CBC/PKCS5Padding";
	/**
	 * AES-128 key and iv size in bytes; longer atlas values are cut to this length.
	 */
	private static final int ATLAS_KEY_LENGTH = 16;

	/**
	 * AES with an app secret: key and iv are the first 16 characters of the secret's MD5 hex
	 *
	 * @return Base64 text of the cipher
	 */
	public static String encrypt(String content, String secret) throws WsgException {
		return Base64.encodeBase64(encrypt(utf8(content), secret, false));
	}

	public static String decrypt(String content, String secret) throws WsgException {
		return text(decrypt(utf8(content), secret, true));
	}

	/**
	 * @param base64 true: the cipher side is Base64 text as bytes; false: raw cipher bytes
	 */
	public static byte[] encrypt(byte[] content, String secret, boolean base64) throws WsgException {
		// The same 16 bytes serve as key and iv, so equal plain text under one secret always gives
		// equal cipher text.
		byte[] key = appKey(secret);
		return toCipherSide(aes(Cipher.ENCRYPT_MODE, content, key, key), base64);
	}

	public static byte[] decrypt(byte[] content, String secret, boolean base64) throws WsgException {
		byte[] key = appKey(secret);
		return aes(Cipher.DECRYPT_MODE, fromCipherSide(content, base64), key, key);
	}

	/**
	 * atlas AES: key and iv are the first 16 bytes of atlasSecret and iv
	 *
	 * @return Base64 text of the cipher
	 */
	public static String encrypt(String content, String atlasSecret, String iv) throws WsgException {
		return Base64.encodeBase64(aes(Cipher.ENCRYPT_MODE, utf8(content), atlasKey(atlasSecret), atlasKey(iv)));
	}

	public static String decrypt(String content, String atlasSecret, String iv) throws WsgException {
		return text(binaryDecrypt(content, atlasSecret, iv));
	}

	public static byte[] binaryDecrypt(String content, String atlasSecret, String iv) throws WsgException {
		return aes(Cipher.DECRYPT_MODE, fromBase64(content), atlasKey(atlasSecret), atlasKey(iv));
	}

	/**
	 * @param data a 9-character atlas header followed by the plain text
	 */
	public static String atlasEncryptForSign(String data, ConfHandler cfg) throws WsgException {
		// Characters 1 to 8 of the header name the secret in the config, so "ia000a001" looks up
		// "a000a001". The rest of data is the plain text. Data shorter than 9 characters throws
		// StringIndexOutOfBoundsException.
		return encrypt(data.substring(9), cfg.getSecretWithVersion(data.substring(1, 9)), cfg.getSecret("iv"));
	}

	/**
	 * @param encrypt true: Base64 text of the cipher; false: UTF-8 text of the plain bytes of Base64 content
	 */
	public static String encryptRC4(String content, String key, boolean encrypt) throws WsgException {
		return text(encryptRC4(utf8(content), key, encrypt, true));
	}

	public static byte[] encryptRC4(byte[] content, String key, boolean encrypt, boolean base64) throws WsgException {
		SecretKeySpec rc4Key = new SecretKeySpec(utf8(key), "RC4");
		if (encrypt) {
			// RC4 takes no iv, so null params are passed; the key is the raw UTF-8 bytes of key.
			return toCipherSide(doCipher("RC4", Cipher.ENCRYPT_MODE, content, rc4Key, null), base64);
		}
		return doCipher("RC4", Cipher.DECRYPT_MODE, fromCipherSide(content, base64), rc4Key, null);
	}

	/**
	 * DES of Base64 text, as ConfHandler stores its values
	 */
	public static String desDecrypt(String content, String key) throws WsgException {
		Key desKey;
		try {
			desKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(utf8(key)));
		} catch (GeneralSecurityException e) {
			throw new WsgException(e, WsgException.ErrorCode.ErrInputData);
		}
		return text(doCipher("DES", Cipher.DECRYPT_MODE, fromBase64(content), desKey, null));
	}

	private static byte[] appKey(String secret) throws WsgException {
		try {
			// MD5 hex is 32 lowercase characters, and its first 16, as UTF-8, give exactly 16
			// bytes for AES-128.
			return utf8(HashUtils.hash(checked(secret), "MD5").substring(0, 16));
		} catch (NoSuchAlgorithmException e) {
			throw new WsgException(e, WsgException.ErrorCode.ErrInputData);
		}
	}

	private static byte[] atlasKey(String value) throws WsgException {
		byte[] bytes = utf8(value);
		// Shorter values are rejected rather than padded, so a 16-character ASCII value is the
		// minimum.
		if (bytes.length < ATLAS_KEY_LENGTH) {
			throw new WsgException(WsgException.ErrorCode.ErrInputData);
		}
		return Arrays.copyOf(bytes, ATLAS_KEY_LENGTH);
	}

	private static byte[] aes(int mode, byte[] data, byte[] key, byte[] iv) throws WsgException {
		return doCipher(AES, mode, data, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
	}

	private static byte[] doCipher(String transformation, int mode, byte[] data, Key key, AlgorithmParameterSpec params)
			throws WsgException {
		// Checked here so the byte forms, which never pass through checked, also reject null or
		// empty data with ErrInputData.
		if (data == null || data.length == 0) {
			throw new WsgException(WsgException.ErrorCode.ErrInputData);
		}
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(mode, key, params);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// GeneralSecurityException also covers an unknown transformation or a bad key, so on
			// decrypt those are reported as ErrDataDecrypt too.
			throw new WsgException(e, mode == Cipher.DECRYPT_MODE
					? WsgException.ErrorCode.ErrDataDecrypt : WsgException.ErrorCode.ErrInputData);
		}
	}

	private static byte[] toCipherSide(byte[] cipherBytes, boolean base64) {
		// With base64 true, the cipher side is Base64 text carried as UTF-8 bytes, the form the
		// String methods expect.
		return base64 ? Base64.encodeBase64(cipherBytes).getBytes(StandardCharsets.UTF_8) : cipherBytes;
	}

	private static byte[] fromCipherSide(byte[] content, boolean base64) throws WsgException {
		// Null content is passed on as null, so fromBase64 rejects it with ErrInputData.
		return base64 ? fromBase64(content == null ? null : text(content)) : content;
	}

	private static byte[] fromBase64(String content) throws WsgException {
		byte[] bytes = Base64.decode(checked(content));
		if (bytes == null) {
			// Text that is not Base64 counts as a decryption failure, not as bad input.
			throw new WsgException(WsgException.ErrorCode.ErrDataDecrypt);
		}
		return bytes;
	}

	private static String checked(String value) throws WsgException {
		if (value == null || value.length() == 0) {
			throw new WsgException(WsgException.ErrorCode.ErrInputData);
		}
		return value;
	}

	private static byte[] utf8(String value) throws WsgException {
		return checked(value).getBytes(StandardCharsets.UTF_8);
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
