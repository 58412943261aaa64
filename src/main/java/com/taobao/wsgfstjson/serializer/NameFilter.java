/*
 * Filter hook that maps a property name to a returned name, given the owning object and the value.
 */
package com.taobao.wsgfstjson.serializer;

public interface NameFilter extends SerializeFilter {
    String process(Object source, String name, Object value);
}
