// Stand-in for the JSON library's array type.
package com.taobao.wsgfstjson;

import java.util.ArrayList;
import java.util.List;

public class JSONArray extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public JSONArray() {
    }

    public JSONArray(List<?> list) {
        super(list);
    }
}
