package com.vivo.vsync.sdk.util;

import java.util.Arrays;

/**
 * Byte helpers for the link's log lines.
 */
public class Util {
    /**
     * split keeps this many leading bytes.
     */
    private static final int LOG_BYTES = 50;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    /**
     * The head of the data that a log line shows.
     */
    public static byte[] split(byte[] bytes) {
        if (bytes == null || bytes.length <= LOG_BYTES) {
            return bytes;
        }
        return Arrays.copyOf(bytes, LOG_BYTES);
    }
}
