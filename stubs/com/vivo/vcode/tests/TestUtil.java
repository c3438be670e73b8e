package com.vivo.vcode.tests;

import android.os.SystemProperties;

/**
 * Stand-in for the tracker SDK's test switches (the maker's usage tracker, whose code can't be
 * had): the sensitive-log test mode is the system property vcode.test.log_sensitive set to true.
 */
public final class TestUtil {
    private TestUtil() {
    }

    public static boolean isLogSensitiveTestMode() {
        return SystemProperties.getBoolean("vcode.test.log_sensitive", false);
    }
}
