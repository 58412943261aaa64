/*
 * Recovers plaintext from a client's UA token. uaGetSecData Base64-decodes and inflates the token
 * into text. uaTraceDecrypt takes the secdata value from that text, parses a length-prefixed key
 * name, fetches that key's secret from the shared ConfHandler and AES-decrypts the rest. The other
 * three public methods pass their arguments straight to uatraceutil helpers without touching the
 * configuration, and every failure surfaces as a WsgException whose ErrorCode names the failing
 * stage.
 */
package com.taobao.wsgsvr;

import com.taobao.wsg.uatraceutil.InflateUtils;
import com.taobao.wsg.uatraceutil.JsonTransform;
import com.taobao.wsg.uatraceutil.WuaToUATrace;
import com.taobao.wsgutil.Base64;
import com.taobao.wsgutil.ConfHandler;
import com.taobao.wsgutil.HashUtils;

import java.io.IOException;
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UATraceWithCfg {
	/**
	 * Process-wide singleton, so an instance built with a different path still gets the handler
	 * created by the first call.
	 */
	private ConfHandler cfg = null;

	/**
	 * 带初始化文件的初始化函数
	 * @param cfgPath 配置文件路径
	 * @throws WsgException Not loadConfig Init
	 */
	public UATraceWithCfg(String cfgPath) throws WsgException {
		cfg = ConfHandler.getInstance(cfgPath);
		if (cfg == null)
			throw (new WsgException(WsgException.ErrorCode.ErrNoCfgLoaded));
	}
	
	/**
	 * 通过已base64的密文获取到对应密文的原文,如果原文中存在\n,将自动替换为空
	 * @param encryptString 需要解析的base64串
	 * @return 返回对应base64的原文 
	 * @throws WsgException 当base64解析/解压失败,或者输入参数为空时,抛出错误
	 */
	public String uaGetSecData(String encryptString) throws WsgException {
		byte[] buffer = null;
		String unzip = null;
		if (encryptString == null || encryptString.length() == 0)
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		// unbase64
		try {
			buffer = Base64.decode(encryptString);
			// This WsgException is not caught by the two catches below, so it keeps its
			// ErrUAFailedDebase64 code.
			if (buffer == null)
				throw (new WsgException(
						WsgException.ErrorCode.ErrUAFailedDebase64));
			// Inflate failures of either kind, IOException or DataFormatException, are reported
			// with the same ErrUAFailedDecompress code.
			unzip = InflateUtils.decompress(buffer);
		} catch (IOException e) {
			throw (new WsgException(
					WsgException.ErrorCode.ErrUAFailedDecompress));
		} catch (DataFormatException e) {
			throw (new WsgException(
					WsgException.ErrorCode.ErrUAFailedDecompress));
		}
		
		// Only line feeds are removed; carriage returns pass through unchanged.
		return unzip.replace("\n", "");
	}

	/**
	 * 通过加密后的UA密文,解压获取到对应密文的原文
	 * @param encrypt 需要解析的base64串
	 * @return 返回对应base64的原文 
	 * @throws WsgException 当base64解析/解压失败/解密失败/参数错误时,抛出错误
	 */
	public String uaTraceDecrypt(String encrypt) throws WsgException {
		byte[] debase64 = null;
		byte[] aes = null;
		IvParameterSpec iv = null;
		SecretKeySpec key = null;
		Cipher cipher = null;
		String uatraceSecret = null;
		String pk = null;

		int hhighLen = 0, hlowLen = 0, hLen = 0;
		String dhighLen = null, dlowLen = null;
		byte[] high = null, low = null;
		
		if (encrypt == null || encrypt.equals(""))
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		
		String secdata = uaGetSecData(encrypt);
		if (secdata == null)
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));

		String content = JsonTransform.getSecdataValue(secdata);// 获取JSON中
															// secdata
															// 的值
		if (content == null)
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));

		/*
		 * 判断secdata合法性
		 */
		try {
			// Expected layout: index 0 is skipped, indices 1 and 2 are hex digits giving the
			// key-name length, the key name follows, three characters are skipped, and the Base64
			// ciphertext runs to the end.
			dhighLen = content.substring(1, 2);
			dlowLen = content.substring(2, 3);
		} catch (IndexOutOfBoundsException e1) {
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		}
		
		try {
			// A non-ASCII character yields a first byte outside every accepted range below and is
			// rejected.
			high = dhighLen.getBytes("UTF-8");
			low = dlowLen.getBytes("UTF-8");
		} catch (Exception e) {
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));
		}
		// 高低两位十六进制字符分别解析
		if ((high[0] >= '0' && high[0] <= '9'))
			hhighLen = high[0] - '0';
		else if (((high[0] >= 'a') && (high[0] <= 'f')))
			hhighLen = high[0] - 'a' + 10;
		else if (((high[0] >= 'A') && (high[0] <= 'F')))
			hhighLen = high[0] - 'A' + 10;
		else
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));

		if ((low[0] >= '0' && low[0] <= '9'))
			hlowLen = low[0] - '0';
		else if (((low[0] >= 'a') && (low[0] <= 'f')))
			hlowLen = low[0] - 'a' + 10;
		else if (((low[0] >= 'A') && (low[0] <= 'F')))
			hlowLen = low[0] - 'A' + 10;
		else
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData));

		// Example: digits "1f" give 1 * 16 + 15 = 31, so the length ranges from 0 to 255.
		hLen = hhighLen * 16 + hlowLen;// 将十六进制转长度

		// With hLen 31, the key name is content[3..34) and the ciphertext starts at index 37;
		// content shorter than 37 characters is rejected before any substring is taken.
		int strStart = 3 + hLen, enStrStart = 3 + hLen + 3;
		try {

			if (content.length() < enStrStart) {
				throw (new WsgException(
						WsgException.ErrorCode.ErrInputData));
			} else {
				uatraceSecret = cfg.getSecret(content.substring(3,
						strStart)); // 获取UATrace密钥

				// The first 16 characters of the secret's MD5 hash serve as both the AES key bytes
				// and the CBC IV.
				pk = HashUtils
						.hash(uatraceSecret, "MD5")
						.substring(0, 16);// 生成秘钥
				key = new SecretKeySpec(pk.getBytes("UTF-8"), "AES");// 生成密钥

				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// 创建密码器
				iv = new IvParameterSpec(pk.getBytes("UTF-8"));
				cipher.init(Cipher.DECRYPT_MODE, key, iv);// 初始化
				
				debase64 = Base64.decode(content.substring(enStrStart));
				if(debase64 == null)
					throw (new WsgException(
							WsgException.ErrorCode.ErrUAFailedDebase64)); 
				// A wrong key or corrupted data normally raises BadPaddingException, and a length
				// that is not a multiple of 16 raises IllegalBlockSizeException; both map to
				// ErrUAFailedDecrypt.
				aes = cipher.doFinal(debase64);// 将debase64的字节解密得到结果赋给aes
				return new String(aes, "UTF-8");// 转换成字符串
			}
		} catch (IllegalBlockSizeException e) {
			throw (new WsgException(
					WsgException.ErrorCode.ErrUAFailedDecrypt)); 
		} catch (BadPaddingException e) {
			throw (new WsgException(
					WsgException.ErrorCode.ErrUAFailedDecrypt)); 
		} catch (WsgException e) {
			throw e;
		} catch (Exception e){
			throw (new WsgException(
					WsgException.ErrorCode.ErrInputData)); 
		}
	}

	/**
	 * 获取UA密文得到的兼容Json
	 * @param encryptString 需要解析的UA密文
	 * @return 返回对应的兼容Json
	 * @throws WsgException
	 */
	public String uaGetCompatJson(String encryptString) throws WsgException {
		return JsonTransform.getWUAJson(encryptString);
	}

	/**
	 * 通过wua与appsecret 生成标准UA router转换后的json
	 * @param wua 需要新的wua
	 * @param appKey aliyy分配的appKey
	 * @return 
	 * @throws WsgException Base64Decode Failed || QStringToTable Failed ||
	 *                      HashHmacSha256 Failed || TableToJosnStr Failed
	 *                      ||
	 */
	public String uaWuaToUAJson(String wua, String appKey)
			throws WsgException {
		return WuaToUATrace.WuaToUAJson(wua,appKey);
	}
	
	/**
	 * 通过旧SDK请求RDS的RDS_IDX，转为新SDK请求RDS的RDS_IDX
	 * @param encryptWua 旧SDK wua
	 * @param decryptWua 旧SDK wua密文 
	 * @param appKey aliyy分配的appKey
	 * @param timeStamp 时间戳
	 * @return 新的RDS_IDX
	 * @throws WsgException
	 */
	public String uaCompatRDSJson(String encryptWua, String decryptWua,
			                        String appKey, String timeStamp)
			throws WsgException {
		return WuaToUATrace.compatRDSJson(encryptWua, decryptWua, appKey, timeStamp);
	}
}
