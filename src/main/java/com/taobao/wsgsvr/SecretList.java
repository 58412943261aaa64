/*
 * Holds the secret entries for one app id together with the highest version among them. It
 * converts the list to and from JSON under the keys MaxVersion and EntryList. parseOf takes
 * MaxVersion from the JSON as given, while init recomputes it from the entries. Parsing is all or
 * nothing: a missing key, an empty array, one bad entry or any exception gives null.
 */
package com.taobao.wsgsvr;

import com.taobao.wsgfstjson.JSONArray;
import com.taobao.wsgfstjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SecretList {
    /**
     * Starts at -1, which is also what an empty list gives after init.
     */
    public int MaxVersion;
    public List<SecretEntry> EntryList = new ArrayList<SecretEntry>();

    public SecretList() {
        MaxVersion = -1;
    }

    /**
     * Example: entries with versions 2, 7 and 5 set MaxVersion to 7.
     */
    public void init() {
        MaxVersion = -1;
        for (SecretEntry secretEntry : EntryList) {
            if (secretEntry.Version > MaxVersion) {
                MaxVersion = secretEntry.Version;
            }
        }
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();

        json.put("MaxVersion", MaxVersion);

        JSONArray entryList = new JSONArray();
        for (SecretEntry entry : EntryList) {
            entryList.add(entry.toJsonObject());
        }
        json.put("EntryList", entryList);

        return json;
    }

    public static SecretList parseOf(JSONObject json) {
        SecretList secretList = null;

        if (json == null) {
            return secretList;
        }

        try {
            if (!json.containsKey("MaxVersion") || !json.containsKey("EntryList")) {
                return secretList;
            }

            int maxversion = json.getIntValue("MaxVersion");
            JSONArray entrylist = json.getJSONArray("EntryList");

            if (entrylist == null || entrylist.size() <= 0) {
                return secretList;
            }

            secretList = new SecretList();
            secretList.MaxVersion = maxversion;

            for (Object entry : entrylist) {
                // An element that is not a JSON object makes this cast throw, and the catch turns
                // that into null.
                SecretEntry secretEntry = SecretEntry.parseOf((JSONObject) entry);
                if (secretEntry == null) {
                    secretList = null;
                    return secretList;
                } else {
                    secretList.EntryList.add(secretEntry);
                }
            }

        } catch (Exception e) {
            secretList = null;
        }

        return secretList;
    }
}
