// Stand-in for the Tair key-value store's client interface: the one call the library makes.
package com.taobao.tair;

public interface TairManager {
    Result<DataEntry> get(int namespace, Object key);
}
