package util;

import app.util.JsonUtil;

import java.util.Map;

public final class ParamsUtil {
    private ParamsUtil() {
    }

    /** The parameters as JSON text; null when there are none. */
    public static String formatParams(Map<String, String> params) {
        return params == null || params.isEmpty() ? null : JsonUtil.toJson(params).toString();
    }
}
