package com.vivo.vcodecommon;

/**
 * Stand-in for the tracker SDK's string helper (the maker's usage tracker, whose code can't be
 * had): joins the parts' texts.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static String concat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
