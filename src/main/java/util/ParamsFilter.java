package util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class ParamsFilter {
    private ParamsFilter() {
    }

    /**
     * Drops the entries an upload can't carry: an empty key or a null value. Returns the kept
     * entries, or null when nothing was dropped.
     */
    public static Map<String, String> filterParams(String moduleId, String eventId, Map<String, String> params) {
        if (params == null) {
            return null;
        }
        Map<String, String> kept = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                kept.put(entry.getKey(), entry.getValue());
            }
        }
        return kept.size() == params.size() ? null : kept;
    }
}
