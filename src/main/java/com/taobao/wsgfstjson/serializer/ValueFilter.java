/*
 * Filter hook that maps a property value to a returned value, given the owning object and the
 * property name.
 */
package com.taobao.wsgfstjson.serializer;

public interface ValueFilter extends SerializeFilter {
    Object process(Object object, String name, Object value);
}
