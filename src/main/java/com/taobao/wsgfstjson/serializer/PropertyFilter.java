/*
 * Filter hook that returns a boolean for each property, given the object, the property name and
 * its value.
 */
package com.taobao.wsgfstjson.serializer;

public interface PropertyFilter extends SerializeFilter {
    boolean apply(Object object, String name, Object value);
}
