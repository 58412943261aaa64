/*
 * Verifies request signatures by recomputing them from the input and the app secret, then
 * comparing hex strings with MessageDigest.isEqual. checkMD5 and checkHmacSHA1 are the direct
 * checks. checkAtlasSignWithConfig reads the secret from ConfHandler, builds a version-prefixed
 * string, encrypts it through XCryptionUtil and checks the result with checkHmacSHA1.
 */
package com.taobao.wsgutil;

import com.taobao.wsgsvr.WsgException;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignCheckUtil {

	/**
	 * Empty input is rejected up front, and a digest failure returns null instead of throwing.
	 */
	public static byte[] MD5(byte[] btInput) 
			throws WsgException
	{
		MessageDigest mdInst;
		
		if(btInput == null || btInput.length == 0)
			throw (new WsgException(
                	WsgException.ErrorCode.ErrInputData));
		
		try {
			mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			return mdInst.digest();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static byte[] HmacSHA1(byte[] data, byte[] key)
			throws WsgException
    {
		if(data == null || data.length == 0
			|| key == null || key.length == 0)
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		
		try {
			String HMAC_SHA1 = "HmacSHA1";
            SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1);
            Mac mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
            return mac.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
	
	public static boolean checkMD5(String input, String appSecret, String sign) 
			throws WsgException
	{
		byte[] md5;
		
		// 排除明显不合法请求
		if (input == null || input.length() == 0 
				|| appSecret == null || appSecret.length() == 0
				|| sign == null || sign.length() == 0)
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		
		// 参数格式为appsecret&input
		md5 = MD5((appSecret + "&" + input).getBytes());
		// The digest covers "appSecret&input" in the platform default charset, and the supplied
		// sign is lowercased before the byte-wise comparison.
		if (MessageDigest.isEqual(HexUtils.byteArrayToHexString(md5).getBytes(), sign.toLowerCase().getBytes()))
			return true;
		else
			return false;
	}
	
	public static boolean checkHmacSHA1(String input, String appSecret, String sign)
			throws WsgException
	{
		byte[] hmacSHA1;
		String curSign;
		
		if(input == null || input.length() == 0 
				|| appSecret == null || appSecret.length() == 0
				|| sign == null || sign.length() == 0)
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		
		// Input and secret bytes use the platform default charset, so signer and verifier must
		// agree on it.
		hmacSHA1 = HmacSHA1(input.getBytes(), appSecret.getBytes());
		curSign = HexUtils.byteArrayToHexString(hmacSHA1);
		if (MessageDigest.isEqual(curSign.getBytes(), sign.toLowerCase().getBytes()))
			return true;
		else
			return false;
	}
	
	public static boolean checkAtlasSignWithConfig(String input, String appKey, String sign, ConfHandler config)
			throws WsgException
	{
		if (input == null || input.length() == 0 
				|| appKey == null || appKey.length() == 0
				|| sign == null || sign.length() < 9)
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		
		String appSecret = config.getSecret(appKey);
		String realSign = null;

		// 签名前9位为版本号
		String version = sign.substring(0, 9);
        // The first 9 characters are the version. Length 49 takes the sign from index 9. Length 50
        // skips index 9, takes the sign from index 10 and first replaces input with the hex
        // HMAC-SHA1 of input under the secret. Any other length leaves realSign null, which
        // checkHmacSHA1 rejects with ErrInputData.
        switch (sign.length()) {
            // 长度49: 版本号之后即为签名
            case 49:
                realSign = sign.substring(9);
                break;

            // 长度50: 签名从第10位开始, input 先做 HmacSHA1
            case 50:
                realSign = sign.substring(10);
                byte[] hmacSHA1 = HmacSHA1(input.getBytes(), appSecret.getBytes());
                if (hmacSHA1 != null && hmacSHA1.length != 0) {
                    input = HexUtils.byteArrayToHexString(hmacSHA1);
                } else {
                    throw (new WsgException(WsgException.ErrorCode.ErrUnsupportAlgorithm));
                }
                break;
        }

		// Example: input "a", secret "s" and version V give V + "a&s" as the string passed to the
		// encryption step.
		String plain = input + "&" + appSecret;
		String encrypted = XCryptionUtil.atlasEncryptForSign(version + plain, config);
		
		return checkHmacSHA1(encrypted, appSecret, realSign);
	}
}
