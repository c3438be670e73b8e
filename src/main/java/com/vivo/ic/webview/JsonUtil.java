/*
 * Reads a string field from a JSON object, giving null when the key is absent, holds JSON null, or
 * reading fails.
 */
package com.vivo.ic.webview;

import org.json.JSONObject;

public class JsonUtil {
    public static String getStringOrNull(String key, JSONObject json) {
        try {
            if (json.isNull(key)) {
                return null;
            } else {
                return json.getString(key);
            }
        } catch (Exception e) {

        }
        return null;
    }
}
