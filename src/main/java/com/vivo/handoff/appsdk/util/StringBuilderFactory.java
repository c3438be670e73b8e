package com.vivo.handoff.appsdk.util;

/**
 * Starts the string builders the SDK uses for messages and patterns.
 */
public final class StringBuilderFactory {

    private StringBuilderFactory() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
