// Stand-in for the JSON library's object type: a map that writes itself as JSON text through Jackson.
package com.taobao.wsgfstjson;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public JSONObject() {
    }

    public JSONObject(Map<String, Object> map) {
        super(map);
    }

    public static JSONObject parseObject(String text) {
        return JSON.parseObject(text);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public int getIntValue(String key) {
        Object value = get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public JSONArray getJSONArray(String key) {
        return (JSONArray) get(key);
    }

    public JSONObject getJSONObject(String key) {
        return (JSONObject) get(key);
    }

    public String toJSONString() {
        try {
            return JSON.MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
