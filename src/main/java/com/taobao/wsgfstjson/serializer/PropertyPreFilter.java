/*
 * Filter hook that returns a boolean for a property, given the serializer, the source object and
 * the name, but not the value.
 */
package com.taobao.wsgfstjson.serializer;

public interface PropertyPreFilter extends SerializeFilter {

    boolean apply(JSONSerializer serializer, Object source, String name);
}
