/*
 * Converts between the text of a flat JSON object and a map of strings to strings.
 */
package app.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonUtil {
    private JsonUtil() {
    }

    /** The string entries of a JSON object; null for empty or malformed text. */
    public static Map<String, String> toMap(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // optString turns values that are not strings, numbers and nested objects
                // included, into their text, so the map holds only strings.
                map.put(key, object.optString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONObject toJson(Map<String, String> map) {
        // A null map gives an empty object, so callers never get null back.
        return map == null ? new JSONObject() : new JSONObject(map);
    }
}
