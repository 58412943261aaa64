/*
 * Contract for objects that write themselves through a JSONSerializer, given the field name,
 * declared type and feature bits.
 */
package com.taobao.wsgfstjson.serializer;

import java.io.IOException;
import java.lang.reflect.Type;

public interface JSONSerializable {
    void write(JSONSerializer serializer, Object fieldName, Type fieldType, int features) throws IOException;
}
