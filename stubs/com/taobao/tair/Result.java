// Stand-in for the Tair client's result: a result code and, on success, the value.
package com.taobao.tair;

public class Result<V> {
    private final ResultCode rc;
    private final V value;

    public Result(ResultCode rc, V value) {
        this.rc = rc;
        this.value = value;
    }

    public ResultCode getRc() {
        return rc;
    }

    public V getValue() {
        return value;
    }
}
