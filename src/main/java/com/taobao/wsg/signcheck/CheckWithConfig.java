/*
 * Looks up per-app secrets through a configuration handler and uses them to verify signatures,
 * encrypt and decrypt data, and unpack several token formats. Each method fetches its secret
 * first. A missing secret becomes a result string in the two check methods, a CheckException in
 * most others, and null in uaTraceDecrypt. Most crypto is delegated to XCryptionUtil and
 * SignCheckUtil. The two hand-written AES paths read a hex key-name length from the token header,
 * derive key and IV from the MD5 of the named secret, then Base64-decode and decrypt the rest. The
 * only state is the ConfHandler obtained in the constructor.
 */
package com.taobao.wsg.signcheck;

import com.taobao.wsg.uatraceutil.InflateUtils;
import com.taobao.wsg.uatraceutil.JsonTransform;
import com.taobao.wsgsvr.WsgException;
import com.taobao.wsgutil.Base64;
import com.taobao.wsgutil.ConfHandler;
import com.taobao.wsgutil.HashUtils;
import com.taobao.wsgutil.SignCheckUtil;
import com.taobao.wsgutil.XCryptionUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CheckWithConfig {
	
	/**
	 * Every method reads secrets, versioned secrets and the shared "iv" entry through this
	 * handler.
	 */
	private ConfHandler confHandler;
	
	public CheckWithConfig(String configPath)
	{
		confHandler = ConfHandler.getInstance(configPath);
	}
	
	/**
	 * Returns "true" or "false" as text, or a Constants result string when the secret is null or
	 * empty or the type is neither MD5 nor HMACSHA1. The type is compared case-insensitively, so
	 * "md5" is accepted. Exceptions from SignCheckUtil propagate.
	 */
	public String check(String type, String input, String appKey, String sign)  throws Exception
	{
		String appSecret = confHandler.getSecret(appKey);
		if (null == appSecret || appSecret.isEmpty())
		{
			return Constants.CHECK_RESULT_NO_APPSECRET;
		}
		
		boolean result = false;
		if (type.equalsIgnoreCase(Constants.CHECK_MD5))
		{
			result = SignCheckUtil.checkMD5(input, appSecret, sign);
		}
		else if (type.equalsIgnoreCase(Constants.CHECK_HMACSHA1))
		{
			result = SignCheckUtil.checkHmacSHA1(input, appSecret, sign);
		}
		else
		{
			return Constants.CHECK_RESULT_INVALID_TYPE;
		}
		return result + "";
	}
	
	/**
	 * The sign is a 9-character version prefix followed by the HMAC; requiring at least 10
	 * characters keeps both parts non-empty, and shorter or empty input throws ER_DATA_ERROR.
	 */
	public String checkAtlasSign(String input, String appKey, String sign) throws Exception {
		if (input == null || input.length() == 0
				|| appKey == null || appKey.length() == 0
				|| sign == null || sign.length() < 10) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}

		String appSecret = confHandler.getSecret(appKey);
		if (null == appSecret || appSecret.isEmpty())
		{
			return Constants.CHECK_RESULT_NO_APPSECRET;
		}
		
		String plain = input + "&" + appSecret;
		// The version is prepended to the plain text before atlas encryption. For example, input
		// "a=1", secret "s" and sign "V12345678abc" encrypt "V12345678a=1&s" and compare the HMAC
		// against "abc".
		String version = sign.substring(0, 9);
		String encrypted = XCryptionUtil.atlasEncryptForSign(version + plain, confHandler);
		boolean result = SignCheckUtil.checkHmacSHA1(encrypted, appSecret, sign.substring(9));

		return result + "";
	}
	
	/**
	 * Here only a null secret is rejected; an empty secret is passed on to XCryptionUtil, unlike
	 * in check.
	 */
	public String decrypt(String content, String appKey) throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.decrypt(content, appSecret);
	}
	
	/**
	 * The byte[] variants differ only in the boolean passed to XCryptionUtil: true in
	 * encrypt/decrypt, false in the NoB64 pair.
	 */
	public byte[] decrypt(byte[] content, String appKey) throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.decrypt(content, appSecret, true);
	}
	
	public byte[] encrypt(byte[] content, String appKey) throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.encrypt(content, appSecret, true);
	}
	
	public byte[] decryptNoB64(byte[] content, String appKey) throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.decrypt(content, appSecret, false);
	}
	
	public byte[] encryptNoB64(byte[] content, String appKey) throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.encrypt(content, appSecret, false);
	}
	
	public String encrypt(String content, String appKey) throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.encrypt(content, appSecret);
	}
	
	/**
	 *获取版本号，iv，密钥并解密
	 *目前解密暂不对结果做合法性判断
	 */
	public String atlasDecrypt(String content) throws Exception {
		// Requires at least 9 characters. Character 0 is skipped, characters 1 to 8 name the key
		// version, and the ciphertext starts at index 9, so "X12345678..." looks up version
		// "12345678".
		if (content == null || content.length() < 9) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		
		String atlasSignSecret = confHandler.getSecretWithVersion(content.substring(1, 9));
		if (atlasSignSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEYVERSION_ERROR);
		}
		
		// The IV comes from the configuration under the fixed name "iv", shared by both atlas
		// decrypt methods.
		String atlasIV = confHandler.getSecret("iv");
		return XCryptionUtil.decrypt(content.substring(9), atlasSignSecret, atlasIV);
	}
	
	/**
	 * Same header layout and lookups as atlasDecrypt, but the result is raw bytes from
	 * binaryDecrypt.
	 */
	public byte[] atlasBinaryDecrypt(String content) throws Exception {
		if (content == null || content.length() < 9) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		
		String atlasSignSecret = confHandler.getSecretWithVersion(content.substring(1, 9));
		if (atlasSignSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEYVERSION_ERROR);
		}
		
		String atlasIV = confHandler.getSecret("iv");
		return XCryptionUtil.binaryDecrypt(content.substring(9), atlasSignSecret, atlasIV);
	}
	
	/**
	 * The String RC4 pair both call XCryptionUtil.encryptRC4 and differ only in the third
	 * argument: true here, false in decryptRC4.
	 */
	public String encryptRC4(String content, String appKey) throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.encryptRC4(content, appSecret, true);
	}

	public String decryptRC4(String content, String appKey)	throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.encryptRC4(content, appSecret, false);
	}
	
	/**
	 * The byte[] RC4 variants add a fourth flag: true here and in decryptRC4, false in the NoB64
	 * pair.
	 */
	public byte[] encryptRC4(byte[] content, String appKey)	throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.encryptRC4(content, appSecret, true, true);
	}
	
	public byte[] decryptRC4(byte[] content, String appKey)	throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.encryptRC4(content, appSecret, false, true);
	}
	
	public byte[] encryptRC4NoB64(byte[] content, String appKey)	throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.encryptRC4(content, appSecret, true, false);
	}
	
	public byte[] decryptRC4NoB64(byte[] content, String appKey)	throws Exception {
		String appSecret = confHandler.getSecret(appKey);
		if (appSecret == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		return XCryptionUtil.encryptRC4(content, appSecret, false, false);
	}
	
	public String checkSafeCookie(String content, String appKey) 
			throws CheckException {
		// Content must be at least 45 characters and start with "AE" or "IE"; anything else throws
		// ER_DATA_ERROR before any lookup.
		if (content == null || content.length() < 45
				|| (content.charAt(0) != 'A' && content.charAt(0) != 'I')
				|| content.charAt(1) != 'E') {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		
		String strHeader = content.substring(0, 5);
		
		// The bare appKey must exist first, so an unknown app gives ER_KEY_NOT_EXIST, while a
		// WsgException from the versioned lookup below becomes ER_KEYVERSION_ERROR.
		if (!confHandler.hasKey(appKey)) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		String appSecret = null;
		try {
			// The last three header characters are appended to appKey to choose a versioned
			// secret: appKey "k" with header "AE123" looks up "k123".
			appSecret = confHandler.getSecret(appKey + strHeader.substring(2, 5));
		} catch (WsgException e) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEYVERSION_ERROR);
		}
		
		// Decryption, the 40-character HMAC-SHA1 prefix check and returning the trailing data all
		// happen in CheckWithoutConfig.decryptSafeCookie.
		return CheckWithoutConfig.decryptSafeCookie(content, appSecret);
	}

	/**
	 * Token layout is one leading character, two hex digits giving a length n, then the key name
	 * and the Base64 ciphertext. The name is read from index 3 up to 3+n+3, so it spans n+3
	 * characters. For example, "x05abcde123..." looks up "abcde123".
	 */
	public String noCaptchaDecrypt(String content) throws Exception {
		if (content == null || content.length() < 3) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		
		SecretKeySpec key = null;
		Cipher cipher = null;
		IvParameterSpec iv = null;
		// 密钥名长度由第2、3个字符以两位十六进制表示
		String keyLengthHigh = content.substring(1, 2);
		String keyLengthLow = content.substring(2, 3);
		byte[] h = keyLengthHigh.getBytes("utf-8");
		byte[] l = keyLengthLow.getBytes("utf-8");
		int X, Y;
		// Each digit is converted from its character code to 0 to 15, accepting 0-9, a-f and A-F.
		// Any other character returns null rather than throwing.
		if (h[0] >= 0x30 && h[0] <= 0x39) {
			// h[0] is 0-9
			X = h[0] - 0x30;
		} else if (h[0] >= 0x61 && h[0] <= 0x66) {
			// h[0] is a-f
			X = h[0] - 0x61 + 0x0a;
		} else if (h[0] >= 0x41 && h[0] <= 0x46) {
			// h[0] is A-F
			X = h[0] - 0x41 + 0x0a;
		} else {
			return null;
		}
		
		if (l[0] >= 0x30 && l[0] <= 0x39) {
			// l[0] is 0-9
			Y = l[0] - 0x30;
		} else if (l[0] >= 0x61 && l[0] <= 0x66) {
			// l[0] is a-f
			Y = l[0] - 0x61 + 0x0a;
		} else if (l[0] >= 0x41 && l[0] <= 0x46) {
			// l[0] is A-F
			Y = l[0] - 0x41 + 0x0a;
		} else {
			return null;
		}
		
		// "1a" gives 1*16+10 = 26; two digits limit n to 0 through 255.
		int keyLength = X * 16 + Y;
		System.out.println("keyLength: " + keyLength);
		
		int strStart = 3 + keyLength + 3;
	
		// Only a token shorter than the name end is rejected; a token exactly strStart long
		// reaches decryption with an empty ciphertext part.
		if (content.length() < strStart) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		String noCaptchaSecret = confHandler.getSecret(content.substring(3, strStart));
		if (null == noCaptchaSecret) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
		}
		
		// The first 16 characters of the secret's MD5 string serve as both the AES key bytes and
		// the CBC IV, so one secret always yields the same IV.
		String pk = HashUtils.hash(noCaptchaSecret, "MD5").substring(0, 16);
		key = new SecretKeySpec(pk.getBytes("UTF-8"), "AES");
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			iv = new IvParameterSpec(pk.getBytes("UTF-8"));
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			byte[] aes = cipher.doFinal(Base64.decode(content.substring(strStart)));
			return new String(aes, "UTF-8");
		} catch (Exception ex) {
			// Any cipher, padding or Base64 failure becomes ER_DATA_ERROR, and the original cause
			// is not kept.
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
	}
	
	/**
	 * Input is Base64 of compressed text. After inflating and removing newlines, the JSON secdata
	 * value holds a token with the same header as noCaptchaDecrypt. Only null or empty input
	 * throws; every later failure returns null, including the CheckException thrown inside the
	 * try, which the catch absorbs.
	 */
	public String uaTraceDecrypt(String encryptString) throws Exception {
		String content = null;
		if (encryptString == null || encryptString.equals(""))
		{
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		String unzip = null;
		try {
			byte[] buffer = Base64.decode(encryptString);
			if (buffer == null)
			{
				throw new CheckException(CheckException.EM_ERROR_CODE.ER_KEY_NOT_EXIST);
			}
			unzip = InflateUtils.decompress(buffer);
		}
		catch (Exception e) {
			return null;
		}
		String encrypt = unzip.replace("\n", "");
		//提取json串的secdata域里面的值，也就是加密串
		content = JsonTransform.getSecdataValue(encrypt);
		// Fewer than 3 characters leaves no room for the two hex digits read at indexes 1 and 2.
		if (content == null || content.length() < 3)
		{
			return null;
		}
		// 密钥名长度由第2、3个字符以两位十六进制表示
		String keyLengthHigh = content.substring(1, 2);
		String keyLengthLow = content.substring(2, 3);
		byte[] h = keyLengthHigh.getBytes("utf-8");
		byte[] l = keyLengthLow.getBytes("utf-8");
		int X, Y;
		if (h[0] >= 0x30 && h[0] <= 0x39) {
			// h[0] is 0-9
			X = h[0] - 0x30;
		} else if (h[0] >= 0x61 && h[0] <= 0x66) {
			// h[0] is a-f
			X = h[0] - 0x61 + 0x0a;
		} else if (h[0] >= 0x41 && h[0] <= 0x46) {
			// h[0] is A-F
			X = h[0] - 0x41 + 0x0a;
		} else {
			return null;
		}
		
		if (l[0] >= 0x30 && l[0] <= 0x39) {
			// l[0] is 0-9
			Y = l[0] - 0x30;
		} else if (l[0] >= 0x61 && l[0] <= 0x66) {
			// l[0] is a-f
			Y = l[0] - 0x61 + 0x0a;
		} else if (l[0] >= 0x41 && l[0] <= 0x46) {
			// l[0] is A-F
			Y = l[0] - 0x41 + 0x0a;
		} else {
			return null;
		}
		
		int keyLength = X * 16 + Y;
		System.out.println("keyLength: " + keyLength);
		
		// Unlike noCaptchaDecrypt, the key name here is exactly n characters from index 3, and
		// three characters before the ciphertext are skipped. For n = 5, the name is indexes 3 to
		// 7 and the ciphertext starts at 11.
		int strStart = 3 + keyLength;
		int enStrStart = 3 + keyLength + 3;
	
		if (content.length() < enStrStart) {
			return null;
		}
		// An unknown name yields null here instead of ER_KEY_NOT_EXIST.
		String uatraceSecret = confHandler.getSecret(content.substring(3, strStart));
		if (null == uatraceSecret) {
			return null;
		}
		
		// Same key and IV derivation as noCaptchaDecrypt.
		String pk = HashUtils.hash(uatraceSecret, "MD5").substring(0, 16);
		SecretKeySpec key = new SecretKeySpec(pk.getBytes("UTF-8"), "AES");
		Cipher cipher = null;
		IvParameterSpec iv = null;
		try {
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			iv = new IvParameterSpec(pk.getBytes("UTF-8"));
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			byte[] aes = cipher.doFinal(Base64.decode(content.substring(enStrStart)));
			return new String(aes, "UTF-8");
		}
		catch(Exception ex)
		{
			return null;
		}
	}
}
