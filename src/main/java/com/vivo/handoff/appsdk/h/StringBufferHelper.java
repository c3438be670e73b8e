package com.vivo.handoff.appsdk.h;

/**
 * Builds "key:value||nextKey:" style strings for toString.
 */
public final class StringBufferHelper {

    /**
     * Appends the value, the separator, the next field's key and the key-value mark: (sb, "a",
     * "||", "b", ":") appends "a||b:".
     */
    public static void appendField(StringBuffer sb, Object value, String separator, String nextKey, String keyValueMark) {
        sb.append(value).append(separator).append(nextKey).append(keyValueMark);
    }
}
