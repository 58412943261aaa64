// Stand-in for the JSON library's serializer: the serializer interfaces only name it.
package com.taobao.wsgfstjson.serializer;

public class JSONSerializer {
}
