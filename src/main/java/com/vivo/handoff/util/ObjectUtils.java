package com.vivo.handoff.util;

/**
 * Masks personal values before they are written to a log: only the first and last characters
 * of a string stay readable.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static String judgeCurrentObject(Object object) {
        if (object == null) {
            return "null";
        }
        String value = String.valueOf(object);
        if (value.length() <= 2) {
            return "**";
        }
        return value.charAt(0) + "***" + value.charAt(value.length() - 1);
    }
}
