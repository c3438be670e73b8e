package com.vivo.vcodecommon.cache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the tracker SDK's cache helper (the maker's usage tracker, whose code can't be had):
 * today's date, yyyyMMdd.
 */
public final class CacheUtil {
    private CacheUtil() {
    }

    public static String getRuleExcludeToday() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
