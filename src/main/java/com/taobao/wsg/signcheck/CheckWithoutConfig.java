package com.taobao.wsg.signcheck;

import com.taobao.wsgsvr.WsgException;
import com.taobao.wsgutil.Base64Utils;
import com.taobao.wsgutil.HexUtils;
import com.taobao.wsgutil.SignCheckUtil;
import com.taobao.wsgutil.XCryptionUtil;
import com.taobao.wsgutil.XCryptionUtil_in;

import java.security.MessageDigest;

/*
 * 通过密钥在本地完成鉴权操作
 * check with given parameters locally. If secret is same as registered on WSG, result should be same
 */
public class CheckWithoutConfig {
	
	
	private static final int ATLAS_IV_MIN_LENGTH = 16;  
	private static final int ATLAS_SECRET_MIN_LENGTH = 16;
	
	// 老的atlas版本验签
	private static final int ATLAS_NORMAL = 1;
	// 50位sign字符串，第10个字符为0
	private static final int ATLAS_FAST = 2;
	// 33位sign字符串
	private static final int ATLAS_FAST2 = 3;
	
	
	/**
	 * 根据参数、密钥和签名结果完成一次签名验证 Check with given parameters locally
	 * 
	 * @param input
	 *            String to be checked 需要验证的原始串
	 * @param appSecret
	 *            To verify the sign, same as parameter on WSG 验签密钥，必须与wsg上设置的一致
	 * @param type
	 *            "MD5" or "HMACSHA1" 验签算法：MD5或SHA1
	 * @param sign
	 *            Sign result to be checked with 待验证的签名结果
	 * @return Whether the sign is pass (true) or not (false)
	 */
	public static boolean check(String type, String input, String appSecret,
			String sign) {
		boolean result = false;
		try {
			if (type.equalsIgnoreCase(Constants.CHECK_MD5)) {
				result = SignCheckUtil.checkMD5(input, appSecret, sign);
			} else if (type.equalsIgnoreCase(Constants.CHECK_HMACSHA1)) {
				result = SignCheckUtil.checkHmacSHA1(input, appSecret, sign);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 根据参数、密钥和签名结果完成一次atlas加密算法下的签名验证 
	 * @param input String to be checked 需要验证的原始串
	 * @param appSecret To verify the sign, same as parameter on WSG 验签密钥，必须与wsg上设置的一致
	 * @param iv 验签算法的初始向量
	 * @param sign Sign result to be checked with 待验证的签名结果
	 * @return Whether the sign is pass (true) or not (false)
	 * @throws CheckException
	 * @throws Exception 
	 * */
	public static boolean checkAtlasSign(String input, String appSecret, String iv, String atlasSecret , String sign) throws Exception {
		//检验参数
		if (sign == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		
		switch (sign.length()) {
		case 49:
			return checkAtlasSignWithFast(input, appSecret, iv, atlasSecret, sign, ATLAS_NORMAL);
		case 50:
			return checkAtlasSignWithFast(input, appSecret, iv, atlasSecret, sign, ATLAS_FAST);
		case 33:
			return checkAtlasSignWithFast(input, appSecret, iv, atlasSecret, sign, ATLAS_FAST2);
		default:
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
	}
	
	/**
	 * atlas 签名验证，支持快速签名
	 * @param input 需要验证的原始串
	 * @param appSecret 验签密钥
	 * @param iv 初始向量
	 * @param atlasSecret atlas加密密钥
	 * @param sign 待验证的签名结果
	 * @param atlasType ATLAS_NORMAL, ATLAS_FAST or ATLAS_FAST2
	 * @return Whether the sign is pass (true) or not (false)
	 * @throws Exception
	 */
	private static boolean checkAtlasSignWithFast(String input, String appSecret, String iv, String atlasSecret, String sign, int atlasType) throws Exception {
		//检验参数
		if (input == null || input.length() == 0
				|| appSecret == null || appSecret.length() == 0
				|| iv == null || iv.length() < ATLAS_IV_MIN_LENGTH
				|| atlasSecret == null || atlasSecret.length() < ATLAS_SECRET_MIN_LENGTH
				|| sign == null || sign.length() < 33) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		
		String signString = ""; 
		if (atlasType == ATLAS_FAST || atlasType == ATLAS_FAST2)
		{
			char fastType = sign.charAt(9);
			if (!(fastType == '0') && !(atlasType == ATLAS_FAST2))
			{
				throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
			}
			byte[] hmacSHA1  = SignCheckUtil.HmacSHA1(input.getBytes("UTF-8"),  appSecret.getBytes("UTF-8"));
			if (hmacSHA1 == null || hmacSHA1.length == 0) {
				throw new CheckException(CheckException.EM_ERROR_CODE.ER_UNSUPPROT_ALGORITHM);
			}
			input = HexUtils.byteArrayToHexString(hmacSHA1);
		}
		switch(atlasType)
		{
		case ATLAS_NORMAL:
			signString = sign.substring(9);
			break;
		case ATLAS_FAST:
			signString = sign.substring(10);
			break;
		case ATLAS_FAST2:
			signString = sign.substring(9);
			break;
		}
		
		String plain =  input + "&" + appSecret;
		String curSign = null;
		try {
			String encrypted = XCryptionUtil.encrypt(plain, atlasSecret, iv);
			byte[] hmacSHA1 = SignCheckUtil.HmacSHA1(encrypted.getBytes("UTF-8"), appSecret.getBytes("UTF-8"));  
			curSign = HexUtils.byteArrayToHexString(hmacSHA1); 
			if (atlasType == ATLAS_FAST2)
			{
				byte[] md5 = SignCheckUtil.MD5(curSign.getBytes("UTF-8"));
				curSign = Base64Utils.encode(md5);
			}
		}
		catch (Exception ex)
		{
			curSign = null;
		}
		if (curSign == null) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_UNSUPPROT_ALGORITHM);
		}
		//验签
		return MessageDigest.isEqual(signString.getBytes("UTF-8"), curSign.getBytes("UTF-8"));
	}
	
	/**
	 * 对密文解密 Decrypt data with appSecret
	 * 
	 * @param content
	 *            Base64 encoded AES cipher text. AES密文，经过base64编码
	 * @param appSecret
	 *            Decrypt using same as on WSG 解密密钥，需与wsg上设置相同
	 * @return Encoded text 解密后明文
	 * @throws Exception
	 */
	public static String decrypt(String content, String appSecret)
			throws Exception {
		return XCryptionUtil.decrypt(content, appSecret);
	}

	/**
	 * 对经过base64编码的密文解密 Decrypt base64 encoded data with appSecret
	 * 
	 * @param content
	 *            Base64 encoded AES cipher text AES密文，经过base64编码
	 * @param appSecret
	 *            Decrypt using same as on WSG 解密密钥，需与wsg上设置相同
	 * @return Encoded text 解密后明文
	 * @throws Exception
	 */
	public static byte[] decrypt(byte[] content, String appSecret)
			throws Exception {
		return XCryptionUtil.decrypt(content, appSecret, true);
	}

	/**
	 * 对明文加密并进行base64编码 Encrypt data with appSecret (result as base64)
	 * 
	 * @param content
	 *            Plain text 明文
	 * @param appSecret
	 *            Encrypt using same as on WSG 加密密钥，需与wsg上设置相同
	 * @return Encoded text 加密后密文
	 * @throws Exception
	 */
	public static String encrypt(String content, String appSecret)
			throws Exception {
		return XCryptionUtil.encrypt(content, appSecret);
	}

	/**
	 * 对未经过base64编码的密文解密 Decrypt non-base64 data with appSecret
	 * 
	 * @param content
	 *            AES cipher text, not base64 encoded AES密文，未经过base64编码
	 * @param appSecret
	 *            Decrypt using same as on WSG 解密密钥，需与wsg上设置相同
	 * @return Encoded text 解密后明文
	 * @throws Exception
	 */
	public static byte[] decryptNoB64(byte[] content, String appSecret)
			throws Exception {
		return XCryptionUtil.decrypt(content, appSecret, false);
	}

	/**
	 * 对明文加密 Encrypt data with appSecret (result as non-base64)
	 * 
	 * @param content
	 *            Plain text 明文
	 * @param appSecret
	 *            Encrypt using same as on WSG 加密密钥，需与wsg上设置相同
	 * @return Encoded text 加密后密文
	 * @throws Exception
	 */
	public static byte[] encryptNoB64(byte[] content, String appSecret)
			throws Exception {
		return XCryptionUtil.encrypt(content, appSecret, false);
	}

	/**
	 * 对明文加密并进行base64编码 Encrypt data with appSecret (result as base64)
	 * 
	 * @param content
	 *            Plain text 明文
	 * @param appSecret
	 *            Encrypt using same as on WSG 加密密钥，需与wsg上设置相同
	 * @return Encoded text 加密后密文
	 * @throws Exception
	 */
	public static byte[] encrypt(byte[] content, String appSecret)
			throws Exception {
		return XCryptionUtil.encrypt(content, appSecret, true);
	}
	
	/**
	 * 加密
	 * @param content byte[] 原文字节
	 * @param seedKey String 密钥串
	 * @return byte[] 密文字节
	 * @throws Exception
	 */
	public static byte[] encryptWithSeedKey(byte[] content, String seedKey) throws Exception
	{
		return XCryptionUtil_in.encryptWithSeedKey(content, seedKey);
	}
	
	/**
	 * 解密
	 * @param content byte[] 密文字节
	 * @param seedKey String 密钥串
	 * @return byte[] 原文字节
	 * @throws Exception
	 */
	public static byte[] decryptWithSeedKey(byte[] content, String seedKey) throws Exception
	{
		return XCryptionUtil_in.decryptWithSeedKey(content, seedKey);
	}
	
	public static String encryptRC4(String content, String appSecret)
	{
		String encrypt = null;
		try {
			encrypt = XCryptionUtil.encryptRC4(content, appSecret, true);
		} catch (WsgException e) {
			e.printStackTrace();
		}
		return encrypt;
	}
	
	public static String decryptRC4(String content, String appSecret)
	{
		String decrypt = null;
		try {
			decrypt = XCryptionUtil.encryptRC4(content, appSecret, false);
		} catch (WsgException e) {
			e.printStackTrace();
		}
		return decrypt;
	}
	
	public static byte[] encryptRC4(byte[] content, String appSecret)
	{
		byte[] encrypt = null;
		try {
			encrypt = XCryptionUtil.encryptRC4(content, appSecret, true, true);
		} catch (WsgException e) {
			e.printStackTrace();
		}
		return encrypt;
	}
	
	public static byte[] decryptRC4(byte[] content, String appSecret)
	{
		byte[] decrypt = null;
		try {
			decrypt = XCryptionUtil.encryptRC4(content, appSecret, false, true);
		} catch (WsgException e) {
			e.printStackTrace();
		}
		return decrypt;
	}
	
	public static byte[] encryptRC4NoB64(byte[] content, String appSecret)
	{
		byte[] encrypt = null;
		try {
			encrypt = XCryptionUtil.encryptRC4(content, appSecret, true, false);
		} catch (WsgException e) {
			e.printStackTrace();
		}
		return encrypt;
	}
	
	public static byte[] decryptRC4NoB64(byte[] content, String appSecret)
	{
		byte[] decrypt = null;
		try {
			decrypt = XCryptionUtil.encryptRC4(content, appSecret, false, false);
		} catch (WsgException e) {
			e.printStackTrace();
		}
		return decrypt;
	}
	
	/**
	 * Check and decrypt safe-cookie locally
	 * 
	 * @param content
	 *            Cookie obtained from WSG (AES encrypted) Cookie, 从wsg获得（已加密）
	 * @param appSecret
	 *            Decrypt key 解密密钥
	 * @return Cookie decrypted 解密后内容
	 * @throws CheckException
	 */
	public static String decryptSafeCookie(String content, String appSecret)
			throws CheckException {
		if (content == null || content.length() < 45) {
			throw new CheckException(
					CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		if (appSecret == null || appSecret.length() == 0) {
			throw new CheckException(
					CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		String encrypted = content.substring(5);
		String decrypted = null;
		try {
			decrypted = decrypt(encrypted, appSecret);
		} catch (Exception e) {
			throw new CheckException(
					CheckException.EM_ERROR_CODE.ER_DECRYPT_FAILED);
		}
		if (decrypted == null) {
			throw new CheckException(
					CheckException.EM_ERROR_CODE.ER_DECRYPT_FAILED);
		}
		if (decrypted.length() < 40) {
			throw new CheckException(
					CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}

		String signed = decrypted.substring(0, 40);
		String data = decrypted.substring(40);
		try {
			if (SignCheckUtil.checkHmacSHA1(data, appSecret, signed)) {
				return data;
			}
		} catch (WsgException e) {
			e.printStackTrace();
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}

		throw new CheckException(
				CheckException.EM_ERROR_CODE.ER_SIGN_CHECK_FAILED);
	}

	/**
	 * Atlas Decrypt 
	 * @param encrypted Atlas Encrypting String
	 * @param atlasSecret  Atlas Encrypting Key
	 * @param iv  Atlas Encypting Vector
	 * @return Encoded text 解密后明文
	 * @throws CheckException
	 * @throws Exception
	 */
	public static byte[] atlasBinaryDecrypt(String encrypted, String atlasSecret, String iv) throws Exception {
		if (encrypted == null || encrypted.length() < 9) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		if (atlasSecret == null || atlasSecret.length() < ATLAS_SECRET_MIN_LENGTH) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		
		return XCryptionUtil.binaryDecrypt(encrypted.substring(9), atlasSecret, iv);
	}

	/**
	 * Atlas Decrypt 
	 * @param encrypted Atlas Encrypting String
	 * @param atlasSecret  Atlas Encrypting Key
	 * @param iv  Atlas Encypting Vector
	 * @return Encoded text 解密后明文
	 * @throws CheckException
	 * @throws Exception
	 */
	public static String atlasDecrypt(String encrypted, String atlasSecret, String iv) throws Exception {
		if (encrypted == null || encrypted.length() < 9) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		if (atlasSecret == null || atlasSecret.length() < ATLAS_SECRET_MIN_LENGTH) {
			throw new CheckException(CheckException.EM_ERROR_CODE.ER_DATA_ERROR);
		}
		
		return XCryptionUtil.decrypt(encrypted.substring(9), atlasSecret, iv);
	}
}
