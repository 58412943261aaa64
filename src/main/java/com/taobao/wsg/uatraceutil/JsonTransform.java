/*
 * Rewrites a device-fingerprint JSON string by adding a "taobao" object built from its own fields.
 * getWUAJson runs the recursive JsonTrans, which fills three maps: selected top-level string
 * fields, selected keys under native.env, and any "ua" value. It then wraps these maps and puts
 * them into a freshly parsed copy of the input. getSecdataValue separately returns the "secdata"
 * string. Both methods rely on the key lists that the static block builds once at class load.
 */
package com.taobao.wsg.uatraceutil;

import com.taobao.wsgfstjson.JSON;
import com.taobao.wsgfstjson.JSONArray;
import com.taobao.wsgfstjson.JSONException;
import com.taobao.wsgfstjson.JSONObject;
import com.taobao.wsgsvr.WsgException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* 机器指纹转换函数 */

public class JsonTransform {
	/**
	 * These keys are copied into the maps. The first two, "em" and "root", are skipped at string
	 * level but kept under native.env.
	 */
	private static final String[] USED_STRING = {"em", "root", "ins", "board", "mac", "wi", "idfa", "bssid", "umid"};
	private static final String[] ORI_WUA_STRING = {"stgysimulator", "stgyroot", "stgyinss", "macaddress", "securitytoken"};
	/**
	 * Positions here match ORI_WUA_STRING, so a key at index i is stored under ORI_WUA_STRING[i];
	 * for example, "mac" at index 3 becomes "macaddress".
	 */
	private static final String[] UATRACE_STRING = {"em", "root", "ins", "mac", "umid"};
	
	private static final String NATIVE_STRING = "native";
	
	private static final String TEXT_ENV_WUA = "env";
	private static final String TEXT_FIRM_WUA = "firm";
	
	private static final String APPEND_TAOBAO_JSON = "taobao";
	private static final String APPEND_DECODE_WUA_JSON = "decodewua";
	private static final String APPEND_UA_JSON = "ua";
	
	//function 1 properties
	private static List<String> usedKey = null;
	
	//function 3 properties
	private static List<String> uaTraceList = null;
	
	static {
	    if (usedKey == null) {
	    	usedKey = new ArrayList<String>();
	    	for (String str: USED_STRING) {
	    		usedKey.add(str);
	    	}
	    }
	    
	    if (uaTraceList == null) {
	    	uaTraceList = new ArrayList<String>();
	    	for (String str: UATRACE_STRING) {
	    		uaTraceList.add(str);
	    	}
	    }
	}
	
	
	/*
	 * 1 获取secdata值
	 * */
	public static String getSecdataValue(String encrypt) throws WsgException{
		JSONObject uaTraceJson;
		
		try {
			uaTraceJson = JSON.parseObject(encrypt);
			//json解析结果为空时,校验失败
			if( null == uaTraceJson) {
				System.out.println("bad json is null" + encrypt);
				return null;
			}

			return uaTraceJson.getString("secdata");
		} catch (JSONException je) {
			throw new WsgException(WsgException.ErrorCode.ErrUAFailedAnalysisJson);
		}
	}
	
	/*
	 * 2 生成decodewua和ua字段json
	 * */
	public static String getWUAJson(String uaJson) throws WsgException {
		if (uaJson == null) {
			return null;
		}
		
		String result = null;
		
		JSONObject oriWuaJson = null;

		try {
			Map<String, Object> oriWUA = new HashMap<String, Object>();
			
			Map<String, Object> oriEnvWUA = new HashMap<String, Object>();
			Map<String, Object> oriTotalWUA = new HashMap<String, Object>();
			
			Map<String, Object> oriUA = new HashMap<String, Object>();
			
			JsonTrans(uaJson, oriWUA, oriEnvWUA, oriUA);
			
			// decodewua is built only when both the top-level map and the native.env map got at
			// least one entry; otherwise it is stored as null.
			if (oriWUA.size() > 0 && oriEnvWUA.size() > 0) {
				oriTotalWUA.put(TEXT_ENV_WUA, oriEnvWUA);
				
				//只有一层
				oriTotalWUA.put(TEXT_FIRM_WUA, oriWUA);
				
				oriWuaJson = new JSONObject(oriTotalWUA);
			}
			
			Map<String, Object> value = new HashMap<String, Object>();
			value.put(APPEND_DECODE_WUA_JSON, oriWuaJson);
			// Any "ua" value sits beside decodewua in the same object, not under it.
			value.putAll(oriUA);
			
			JSONObject uaTraceJson= JSON.parseObject(uaJson);
			
			// The input is parsed a second time, so the added "taobao" key goes into a fresh
			// object; an existing "taobao" key is replaced.
			uaTraceJson.put(APPEND_TAOBAO_JSON, value);
			result = uaTraceJson.toJSONString();
		} catch (JSONException je) {
			throw new WsgException(WsgException.ErrorCode.ErrUAFailedAnalysisJson);
		} catch (Exception e) {}
		
		return result;
	}
	
	/*
	 * 递归函数
	 * */
	private static Map<String, Object> JsonTrans(String json, Map<String, Object> oriWUA, Map<String, Object> oriEnvWUA, Map<String, Object> oriUA) {
		Set<String> keySets = null;
		JSONObject jsonObj = null;
		
		try {
			jsonObj = JSON.parseObject(json);
			if (jsonObj == null) {
				return null;
			}
		} catch (JSONException je) {
			return null;
		}

		keySets = jsonObj.keySet();
		for (String key: keySets) {
			int index = -1;
			Object value = jsonObj.get(key);
			
			
			// Example: "ins":"true" is stored as stgyinss=1, an Integer, while "wi":"false" is
			// stored as the string "0" because keys that are not renamed go through toString.
			if (value instanceof String) {
				if (usedKey.contains(key)) {
					if (key.equals(USED_STRING[1]) || key.equals(USED_STRING[0])) {
						continue;
					}
					if (value.equals("true")) {
						value = 1;
					} else if (value.equals("false")) {
						value = 0;
					}
					
					if ((index = uaTraceList.indexOf(key)) != -1) {
						oriWUA.put(ORI_WUA_STRING[index], value);
					} else {
						oriWUA.put(key, value.toString());
					}
				}
			} else if( value instanceof JSONArray) {
				// Arrays are never searched.
				continue;
			}
			else if(key.equals(NATIVE_STRING)) {
				// The "native" value is cast to an object and only its "env" child is read. Its
				// values are kept as they are, apart from "true"/"false".
				JSONObject nativeObj = (JSONObject) ((JSONObject)value).get(TEXT_ENV_WUA);
				if (nativeObj == null) {
					continue;
				}
				Set<String> nativeSets = nativeObj.keySet();
				
				for (String nativeKey: nativeSets) {
					Object nativeValue = nativeObj.get(nativeKey);
					if (usedKey.contains(nativeKey)) {
						if ("true".equals(nativeValue)) {
							nativeValue = 1;
						} else if ("false".equals(nativeValue)) {
							nativeValue = 0;
						}
						
						if ((index = uaTraceList.indexOf(nativeKey)) != -1) {
							oriEnvWUA.put(ORI_WUA_STRING[index], nativeValue);
						} else {
							oriEnvWUA.put(nativeKey, nativeValue);
						}
					}
				}
			} else if( key.equals(APPEND_UA_JSON)){
				oriUA.put(key, value);
			}
			else{
				// Any other value, such as a nested object, is turned back into text and searched
				// the same way, filling the same maps; a key met again overwrites the earlier
				// entry.
				JsonTrans(String.valueOf(value), oriWUA, oriEnvWUA, oriUA);
			}
		}

		return oriWUA;
	}
}
