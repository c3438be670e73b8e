package com.vivo.vcodecommon;

/**
 * Stand-in for the tracker SDK's log-tag rule (the maker's usage tracker, whose code can't be had):
 * every tag carries the SDK's "VCode/" prefix.
 */
public final class RuleUtil {
    private RuleUtil() {
    }

    public static String genTag(Class<?> clazz) {
        return genTag(clazz.getSimpleName());
    }

    public static String genTag(String name) {
        return "VCode/" + name;
    }
}
