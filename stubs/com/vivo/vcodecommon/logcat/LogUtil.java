package com.vivo.vcodecommon.logcat;

import android.util.Log;

import app.ratelimit.LogThrottle;

/**
 * Stand-in for the tracker SDK's logger (the maker's usage tracker, whose code can't be had): hands
 * on to android.util.Log, through the app's LogThrottle, which pauses a tag that logs 300 lines
 * within a second.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        if (LogThrottle.getInstance().allowLog(tag)) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LogThrottle.getInstance().allowLog(tag)) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LogThrottle.getInstance().allowLog(tag)) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LogThrottle.getInstance().allowLog(tag)) {
            Log.e(tag, msg, tr);
        }
    }
}
