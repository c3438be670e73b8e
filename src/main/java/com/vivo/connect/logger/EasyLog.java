package com.vivo.connect.logger;

import app.errlog.AppLogger;

/**
 * Logger of the connect SDK; hands on to the app's logger.
 */
public final class EasyLog {

    private EasyLog() {
    }

    public static void d(String tag, String msg) {
        AppLogger.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        AppLogger.info(tag, msg);
    }

    public static void e(String tag, String msg) {
        AppLogger.error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable th) {
        AppLogger.e(tag, msg, th);
    }
}
