/*
 * Extends the object serializer contract with a method that returns a set of types.
 */
package com.taobao.wsgfstjson.serializer;

import java.lang.reflect.Type;
import java.util.Set;

public interface AutowiredObjectSerializer extends ObjectSerializer {
    Set<Type> getAutowiredFor();
}
