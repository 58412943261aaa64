/*
 * Builds the config once behind a synchronized flag. Assertion helpers compare error codes, and
 * JDK-only crypto helpers combine into client signs. atlasSign encrypts input&appSecret with aes
 * and HMACs the Base64 text. fastAtlasSign first replaces the input with its HMAC. safeCookie
 * prefixes an HMAC to the data and encrypts the result with appAes.
 */
package com.taobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.taobao.wsg.signcheck.CheckException;
import com.taobao.wsgsvr.WsgException;
import com.taobao.wsgutil.ConfHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.function.ThrowingRunnable;

/*
 * The one config file every config test shares (ConfHandler is one instance per JVM), and the
 * crypto a client uses to make signs and cipher texts, written here apart from the library's own.
 */
public class TestSupport {
	public static final String CONFIG = "target/test-config.properties";
	public static final String APP_SECRET = "appSecret1";
	public static final String ATLAS_SECRET = "atlasSecret00001";
	public static final String IV = "0123456789abcdef";
	public static final String ATLAS_HEADER = "ia000a001";
	public static final String COOKIE_SECRET = "cookieSecret";
	public static final String NO_CAPTCHA_SECRET = "ncSecret";
	public static final String UA_SECRET = "uaSecret";

	/**
	 * Static, so MakeCfg runs once per JVM even when several test classes call config;
	 * synchronized keeps two callers from writing at once.
	 */
	private static boolean configMade = false;

	public static synchronized String config() throws Exception {
		if (!configMade) {
			File file = new File(CONFIG);
			// The path has a parent directory, so getParentFile is not null; mkdirs creates it
			// when it is absent.
			file.getParentFile().mkdirs();
			file.createNewFile();
			Map<String, String> map = new HashMap<String, String>();
			map.put("app1", APP_SECRET);
			// Stored under the header minus its first character, which is the name the tests pass
			// to getSecretWithVersion.
			map.put(ATLAS_HEADER.substring(1), ATLAS_SECRET);
			map.put("iv", IV);
			// These names end in a 3-character version. Tests refer to the cookie key as
			// "cookieapp", and to the no-captcha key by name and version inside the content.
			map.put("cookieapp001", COOKIE_SECRET);
			map.put("ncapp001", NO_CAPTCHA_SECRET);
			map.put("uaapp", UA_SECRET);
			ConfHandler.MakeCfg(CONFIG, map);
			configMade = true;
		}
		return CONFIG;
	}

	public static void assertWsg(WsgException.ErrorCode code, ThrowingRunnable call) {
		// assertThrows fails the test when nothing or another type is thrown, which leaves only
		// the code to compare.
		assertEquals(code, assertThrows(WsgException.class, call).getErrorCode());
	}

	public static void assertCheck(CheckException.EM_ERROR_CODE code, ThrowingRunnable call) {
		assertEquals(code, assertThrows(CheckException.class, call).getErrorCode());
	}

	public static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static String hex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// %02x on a Byte prints its unsigned value, so -1 gives "ff", matching HexUtils by
			// another route.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static byte[] md5(String text) throws Exception {
		return MessageDigest.getInstance("MD5").digest(utf8(text));
	}

	public static String hmacHex(String algorithm, String key, String data) throws Exception {
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(utf8(key), algorithm));
		return hex(mac.doFinal(utf8(data)));
	}

	public static String hmacSha1Hex(String key, String data) throws Exception {
		return hmacHex("HmacSHA1", key, data);
	}

	public static String aes(String key, String iv, String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(utf8(key), "AES"), new IvParameterSpec(utf8(iv)));
		return base64(cipher.doFinal(utf8(plain)));
	}

	/** AES with an app secret: key and iv are the first 16 characters of the secret's MD5 hex */
	public static String appAes(String secret, String plain) throws Exception {
		// The same derivation as XCryptionUtil.appKey, written again with JDK calls so the library
		// is checked against it.
		String key = hex(md5(secret)).substring(0, 16);
		return aes(key, key, plain);
	}

	public static String des(String key, String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(utf8(key))));
		return base64(cipher.doFinal(utf8(plain)));
	}

	public static byte[] zlib(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		while (!deflater.finished()) {
			// deflate returns 0 once all output is written, and finished() turns true only because
			// finish() was called before the loop.
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		return out.toByteArray();
	}

	/** header + hex HmacSHA1 of the atlas AES text of input&appSecret */
	public static String atlasSign(String header, String input, String appSecret, String atlasSecret, String iv)
			throws Exception {
		// Only the first 16 characters of the atlas secret and iv are used, like
		// XCryptionUtil.atlasKey for ASCII text. A 9-character header gives 9 + 40 = 49
		// characters.
		return header + hmacSha1Hex(appSecret, aes(atlasSecret.substring(0, 16), iv.substring(0, 16), input + "&" + appSecret));
	}

	/** the 50-character fast sign: the input is first replaced by its hex HmacSHA1 */
	public static String fastAtlasSign(String header, String input, String appSecret, String atlasSecret, String iv)
			throws Exception {
		// The header grows by a '0' flag to 10 characters, giving a 50-character sign.
		return atlasSign(header + "0", hmacSha1Hex(appSecret, input), appSecret, atlasSecret, iv);
	}

	/** safe cookie: 5-character header + AES text of 40-hex HmacSHA1(data) + data */
	public static String safeCookie(String header, String secret, String data) throws Exception {
		// The plain text begins with 40 hex characters of HMAC. The cookie is the 5-character
		// header followed by Base64 AES text.
		return header + appAes(secret, hmacSha1Hex(secret, data) + data);
	}
}
