// Stand-in for the Tair client's stored entry.
package com.taobao.tair;

public class DataEntry {
    private final Object value;

    public DataEntry(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
