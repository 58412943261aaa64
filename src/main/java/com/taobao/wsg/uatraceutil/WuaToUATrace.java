/*
 * Turns a query string into a signed JSON object. WuaToUAJson gets the query by Base64-decoding
 * wua, and compatRDSJson gets it by joining the decrypted wua with wua= and t= pairs. Both pass
 * the query and appKey to tableToSignedJson. Null or empty arguments, and wua that is not Base64,
 * are rejected before any parsing.
 */
package com.taobao.wsg.uatraceutil;

import com.taobao.wsgfstjson.JSONObject;
import com.taobao.wsgsvr.WsgException;
import com.taobao.wsgutil.Base64;
import com.taobao.wsgutil.HexUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/* wua转为UA router的json */

public class WuaToUATrace {

	public static String WuaToUAJson(String wua, String appKey) throws WsgException {
		checkParams(wua, appKey);

		byte[] decoded = Base64.decode(wua);
		if (decoded == null) {
			throw new WsgException(WsgException.ErrorCode.ErrUAFailedDebase64);
		}
		return tableToSignedJson(new String(decoded, StandardCharsets.UTF_8), appKey);
	}

	public static String compatRDSJson(String encryptWua, String decryptWua, String appKey, String timeStamp)
			throws WsgException {
		checkParams(encryptWua, decryptWua, appKey, timeStamp);

		return tableToSignedJson(decryptWua + "&wua=" + encryptWua + "&t=" + timeStamp, appKey);
	}

	private static void checkParams(String... params) throws WsgException {
		for (String param : params) {
			if (param == null || param.length() == 0) {
				throw new WsgException(WsgException.ErrorCode.ErrUAInvalidParam);
			}
		}
	}

	/*
	 * QStringToTable, HashHmacSha256, TableToJsonStr
	 * */
	private static String tableToSignedJson(String query, String appKey) throws WsgException {
		JSONObject table = new JSONObject();
		// Each pair is split at its first '=', so "b=x=y" yields key b and value "x=y". A pair
		// with no '=' is rejected, and so is the single empty pair that an empty query splits
		// into.
		for (String pair : query.split("&")) {
			int index = pair.indexOf('=');
			if (index == -1) {
				throw new WsgException(WsgException.ErrorCode.ErrUAInvalidParam);
			}
			table.put(pair.substring(0, index), pair.substring(index + 1));
		}

		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The sign is lowercase hex HmacSHA256 of the whole query text under appKey, added
			// after all the pairs.
			table.put("sign", HexUtils.byteArrayToHexString(mac.doFinal(query.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new WsgException(e, WsgException.ErrorCode.ErrUAInvalidParam);
		}
		return table.toJSONString();
	}
}
