/*
 * Converts a two-level map (platform to app id to SecretList) to and from nested JSON objects.
 * Reading adds into the map the caller passes in: app ids whose lists fail to parse are skipped,
 * and platforms left with no app ids are not added. An existing platform entry is replaced as a
 * whole. Writing starts from an empty JSON object and returns it even if an exception interrupts
 * the loop, so the result can be partial.
 */
package com.taobao.wsgsvr;

import com.taobao.wsgfstjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SecretMapJsonUtils {

    public static void convertJsonToAtlasSecretMap(HashMap<String, HashMap<String, SecretList>> secretMap,
            JSONObject secretMapJson) {
        for (Map.Entry<String, Object> platformEntry : secretMapJson.entrySet()) {
            String platform = platformEntry.getKey();
            // A value at either level that is not a JSON object makes the cast throw out of this
            // method; only lists that parseOf rejects are skipped.
            JSONObject appIdMapJson = (JSONObject) platformEntry.getValue();

            HashMap<String, SecretList> appIdMap = new HashMap<String, SecretList>();

            for (Map.Entry<String, Object> appIdEntry : appIdMapJson.entrySet()) {
                String appId = appIdEntry.getKey();
                SecretList secretList = SecretList.parseOf((JSONObject) appIdEntry.getValue());
                if (secretList != null) {
                    appIdMap.put(appId, secretList);
                }
            }

            if (appIdMap.size() > 0) {
                secretMap.put(platform, appIdMap);
            }
        }
    }

    public static JSONObject convertAtlasSecretMapToJson(HashMap<String, HashMap<String, SecretList>> secretMap) {

        JSONObject result = null;

        try {
            result = new JSONObject();
            // A null or empty map gives an empty JSON object, not null.
            if (secretMap == null || secretMap.isEmpty()) {
                return result;
            }

            for (String platform : secretMap.keySet()) {
                JSONObject platformJson = new JSONObject();
                HashMap<String, SecretList> appIdMap = secretMap.get(platform);

                for (String appId : appIdMap.keySet()) {
                    SecretList secretList = appIdMap.get(appId);
                    platformJson.put(appId, secretList.toJsonObject());
                }

                result.put(platform, platformJson);
            }

        } catch (Exception e) {
        }

        return result;
    }
}
