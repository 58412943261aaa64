// Stand-in for the JSON library's error: text that is not a JSON object, or a value that can't be written.
package com.taobao.wsgfstjson;

public class JSONException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause);
    }
}
