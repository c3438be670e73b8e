/*
 * Static front for AppLogger: error and warn build their message with String.format from fmt and
 * args, while debug and info pass the message through unchanged under the given tag.
 */
package app.log;

import androidx.annotation.NonNull;

import app.errlog.AppLogger;

public final class Logger {
    public static void error(@NonNull String tag, String fmt, Object... args) {
        AppLogger.error(tag, String.format(fmt, args));
    }

    public static void warn(String tag, String fmt, Object... args) {
        AppLogger.warn(tag, String.format(fmt, args));
    }

    public static void debug(@NonNull String tag, String msg) {
        AppLogger.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        AppLogger.info(tag, msg);
    }
}
