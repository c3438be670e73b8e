/*
 * Reads a system property by key through ReflectionUnit, passing on the fallback value the caller
 * gives.
 */
package utils;

import app.common.ReflectionUnit;

public final class SystemPropertiesUtils {
    private SystemPropertiesUtils() {
    }

    public static String get(String key, String defaultValue) {
        return ReflectionUnit.getSystemString(key, defaultValue);
    }
}
