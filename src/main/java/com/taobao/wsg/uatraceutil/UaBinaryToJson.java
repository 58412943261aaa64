/*
 * Turns the Base64 text of a compressed trace packet into trace JSON. It decodes and inflates the
 * text, parses the header and then the body with UaClassToJson, and serialises the result.
 */
package com.taobao.wsg.uatraceutil;

import com.taobao.wsgutil.Base64;

public class UaBinaryToJson {
	/*
	 * 解base64和zip压缩算法
	 * */
	private static byte[] debase64AndUnzip(String uaString) {
		byte[] buffer;
		try {
			buffer = Base64.decode(uaString);
			if (buffer == null || buffer.length == 0) {
				return null;
			}
			
			// Exceptions from decoding or inflating give null, just as an empty decode result
			// does.
			return InflateUtils.decompressBytes(buffer);
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/*
	 * 将二进制UA转成json格式字符串
	 * */
	public static String BinaryToJson(String uaString) {
		String result = null;
		boolean isSuccess = false;
		
		//判空
		if (uaString == null || uaString.isEmpty()) {
			return result;
		}
		
		//解base64和解zip压缩算法
		byte[] uaBinary = debase64AndUnzip(uaString);
		if (uaBinary == null) {
			return result;
		}
		
		//解二进制到类
		UaClassToJson converter = new UaClassToJson(uaBinary);

		isSuccess = converter.AnalysisUAHeader();
		if (isSuccess) {
			isSuccess = converter.AnalysisUABody();
			if (isSuccess) {
				// Empty input or any failed step leaves result null.
				result = converter.TransClassToJson();
			}
		}
		
		return result;
	}
}
