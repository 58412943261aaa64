/*
 * Holds one versioned secret: its numeric version, its version string and the secret text. It
 * converts to and from a JSON object under the keys Version, VersionString and Secrect. parseOf
 * returns null rather than throwing when the object is null, lacks any of the keys, has a null or
 * empty version string or secret, or fails while being read.
 */
package com.taobao.wsgsvr;

import com.taobao.wsgfstjson.JSONObject;

public class SecretEntry {
    public int Version;
    public String VersionString;
    /**
     * The field is spelled Secrect, and the JSON key uses the same spelling, so the two must
     * change together.
     */
    public String Secrect;

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("Version", Version);
        jsonObject.put("VersionString", VersionString);
        jsonObject.put("Secrect", Secrect);

        return jsonObject;
    }

    public static SecretEntry parseOf(JSONObject json) {

        SecretEntry entry = null;

        if (json == null) {
            return entry;
        }

        try {
            if (!json.containsKey("Version") || !json.containsKey("VersionString") || !json.containsKey("Secrect")) {
                return entry;
            }

            int version = json.getIntValue("Version");
            String versionString = json.getString("VersionString");
            String secret = json.getString("Secrect");

            // Key presence alone is not enough: a key mapped to null or to an empty string also
            // rejects the entry.
            if (versionString == null || versionString.length() <= 0) {
                return entry;
            }

            if (secret == null || secret.length() <= 0) {
                return entry;
            }

            entry = new SecretEntry();
            entry.Version = version;
            entry.VersionString = versionString;
            entry.Secrect = secret;
        } catch (Exception e) {
            entry = null;
        }

        return entry;
    }
}
