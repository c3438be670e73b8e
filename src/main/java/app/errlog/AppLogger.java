/*
 * A static logging front end that forwards to VLog. Each call is dropped when the shared logLevel
 * is above that call's android.util.Log priority. Every tag that gets through is prefixed with
 * tagPrefix.
 */
package app.errlog;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import vivo.util.VLog;

/**
 * @Description: 日志打印类
 */
public class AppLogger {

    /**
     * This is compared with Log priorities (DEBUG 3, INFO 4, WARN 5, ERROR 6), and a call returns
     * early when logLevel is greater than its priority. The default of 0 lets every message
     * through. For example, setLevel(Log.WARN) drops the debug and info calls but keeps warn and
     * error.
     */
    public static int logLevel = 0;

    /**
     * This is prepended to every tag. It stays empty until setTagPrefix is called.
     */
    public static String tagPrefix = "";

    public static void debug(@NonNull String tag, String msg) {
        if (logLevel > Log.DEBUG) {
            return;
        }
        VLog.d(tagPrefix + tag, msg);
    }

    public static void debugThrowable(@NonNull String tag, String msg, Throwable th) {
        if (logLevel > Log.DEBUG) {
            return;
        }
        VLog.d(tagPrefix + tag, msg, th);
    }

    public static void d(@NonNull String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (logLevel > Log.INFO) {
            return;
        }
        VLog.i(tagPrefix + tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void infoThrowable(String tag, String msg, Throwable th) {
        if (logLevel > Log.INFO) {
            return;
        }
        VLog.i(tagPrefix + tag, msg, th);
    }

    public static void warn(String tag, String msg) {
        if (logLevel > Log.WARN) {
            return;
        }
        VLog.w(tagPrefix + tag, msg);
    }

    public static void error(String tag, String msg) {
        if (logLevel > Log.ERROR) {
            return;
        }
        VLog.e(tagPrefix + tag, msg);
    }

    public static void e(String tag, String msg, Throwable th) {
        if (logLevel > Log.ERROR) {
            return;
        }
        VLog.e(tagPrefix + tag, msg, th);
    }

    public static void setLevel(int level) {
        logLevel = level;
    }

    public static void setTagPrefix(@NonNull String tagPrefix) {
        // An underscore is always appended. For example, "app" gives tag "Net" the logged tag
        // "app_Net", while an empty or null prefix gives "_Net".
        AppLogger.tagPrefix = (TextUtils.isEmpty(tagPrefix) ? "" : tagPrefix) + "_";
    }

}
