/*
 * Empty marker type that the name, value, property and property-pre filter interfaces extend.
 */
package com.taobao.wsgfstjson.serializer;

public interface SerializeFilter {
}
