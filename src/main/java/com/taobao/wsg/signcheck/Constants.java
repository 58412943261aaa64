/*
 * Shared strings: the check-type names matched case-insensitively by the check methods, and the
 * result texts returned for a missing secret or an unknown type.
 */
package com.taobao.wsg.signcheck;

public class Constants {
	/** MD5校验类型 */ 
	public static final String CHECK_MD5 = "MD5";
	
	/** HMACSHA1校验类型 */
	public static final String CHECK_HMACSHA1 = "HMACSHA1";
	
	/** RC4 **/
	public static final String CHECK_RC4 = "RC4";
	
	/** 未找到签名密钥 */
	public static final String CHECK_RESULT_NO_APPSECRET = "no appsecret for appkey";
	
	/** 无效的校验类型 */
	public static final String CHECK_RESULT_INVALID_TYPE = "invalid check type";
	
	
}
