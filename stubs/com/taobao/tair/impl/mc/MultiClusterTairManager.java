// Stand-in for the Tair multi-cluster client: an in-memory store per config ID, shared by every
// manager set to that ID, as the clients of one server share its data.
package com.taobao.tair.impl.mc;

import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.TairManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiClusterTairManager implements TairManager {
    private static final Map<String, Map<String, Object>> SERVERS = new ConcurrentHashMap<>();

    private String configID;
    private Boolean dynamicConfig;
    private Map<String, Object> store;

    public void setConfigID(String configID) {
        this.configID = configID;
    }

    public void setDynamicConfig(Boolean dynamicConfig) {
        this.dynamicConfig = dynamicConfig;
    }

    public void init() {
        store = SERVERS.computeIfAbsent(configID, id -> new ConcurrentHashMap<>());
    }

    public Result<DataEntry> get(int namespace, Object key) {
        Object value = store.get(namespace + ":" + key);
        if (value == null) {
            return new Result<>(ResultCode.DATANOTEXSITS, null);
        }
        return new Result<>(ResultCode.SUCCESS, new DataEntry(value));
    }

    public void put(int namespace, Object key, Object value) {
        store.put(namespace + ":" + key, value);
    }

    @Override
    public String toString() {
        return "MultiClusterTairManager [configID=" + configID + ", dynamicConfig=" + dynamicConfig + "]";
    }
}
