/*
 * Null-tolerant checks: an empty or null string, and a boolean that falls back to the default for
 * null or for any value that is not a Boolean.
 */
package utils;

import android.text.TextUtils;

public final class StringHelper {
    private StringHelper() {
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean toBoolean(Object value, boolean defaultValue) {
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
