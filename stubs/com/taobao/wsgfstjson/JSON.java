// Stand-in for the JSON library the code was built against; it hands the work on to Jackson.
package com.taobao.wsgfstjson;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JSON {
    static final ObjectMapper MAPPER = new ObjectMapper();

    public static JSONObject parseObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return (JSONObject) wrap(MAPPER.readValue(text, Map.class));
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    private static Object wrap(Object value) {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put((String) entry.getKey(), wrap(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.add(wrap(item));
            }
            return array;
        }
        return value;
    }
}
