/*
 * Contract for writing one object through a JSONSerializer, given its field name, declared type
 * and feature bits; it may throw IOException.
 */
package com.taobao.wsgfstjson.serializer;

import java.io.IOException;
import java.lang.reflect.Type;

public interface ObjectSerializer {
    void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException;
}
