package utils;

import android.util.Log;

import app.errlog.AppLogger;

/**
 * The UI library's logger, written once for the helper names t.Logger, util.Logger and
 * utils.Logger; it hands on to the app's AppLogger, so the app's level and tag prefix apply.
 */
public final class Logger {
    private static final String TAG = "torviria";

    private Logger() {
    }

    public static boolean isDebugEnabled() {
        return AppLogger.logLevel <= Log.DEBUG;
    }

    public static void debug(String tag, String msg) {
        AppLogger.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        AppLogger.info(tag, msg);
    }

    public static void error(String tag, String msg) {
        AppLogger.error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable th) {
        AppLogger.e(tag, msg, th);
    }

    public static void log(String msg) {
        AppLogger.debug(TAG, msg);
    }
}
