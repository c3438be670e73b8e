/*
 * Static logging front for the SDK: each call compares its level constant with a shared threshold,
 * writes under the fixed tag "LinkLogger" through VLog (v goes through android.util.Log), and then
 * passes the message text to addDebugShowMsg. The two-argument forms put the caller's tag in
 * brackets before the text. The Throwable forms also hand the exception to the logger.
 */
package com.vivo.vsync.sdk;

import android.util.Log;

import vivo.util.VLog;

/**
 * Vlog扩展工具
 */
public class LinkLogger {
    public static final boolean SHOW_BUSINESS_DATA = false;
    private static final String TAG = "LinkLogger";
    /**
     * Levels rise from V to E. A call is dropped when its constant is below level, so with level D
     * (3) the v calls drop and d through e still print.
     */
    private static final int V = 0x1;
    private static final int D = 0x3;
    private static final int I = 0x5;
    private static final int W = 0x7;
    private static final int E = 0x9;

    static {
        // Static initializers run in text order, so this runs before level gets its initializer.
        // level is still 0 here, and this line always prints.
        i(TAG, "SHOW_BUSINESS_DATA:" + SHOW_BUSINESS_DATA);
    }

    /**
     * V is the lowest constant, so every call prints until setLevel raises the threshold.
     */
    private static int level = V;

    public static void setLevel(int level) {
        // Logged at error level under the old threshold, so it shows unless the old level was
        // above E (9).
        e(TAG, "setLevel:" + level);
        LinkLogger.level = level;
    }

    public static void v(String string) {
        if (V < LinkLogger.level) {
            return;
        }
        Log.v(TAG, string);
        addDebugShowMsg(string);
    }

    private static void addDebugShowMsg(String string) {
    }

    public static void d(String string) {
        if (D < LinkLogger.level) {
            return;
        }
        VLog.d(TAG, string);
        addDebugShowMsg(string);
    }

    public static void i(String string) {
        if (I < LinkLogger.level) {
            return;
        }
        VLog.i(TAG, string);
        addDebugShowMsg(string);
    }

    public static void w(String string) {
        if (W < LinkLogger.level) {
            return;
        }
        VLog.w(TAG, string);
        addDebugShowMsg(string);
    }

    public static void e(String string) {
        if (E < LinkLogger.level) {
            return;
        }
        VLog.e(TAG, string);
        addDebugShowMsg(string);
    }

    public static void d(String tag, String string) {
        if (D < LinkLogger.level) {
            return;
        }
        VLog.d(TAG, "[" + tag + "]," + string);
        addDebugShowMsg(string);
    }

    public static void i(String tag, String string) {
        if (I < LinkLogger.level) {
            return;
        }
        VLog.i(TAG, "[" + tag + "]" + string);
        addDebugShowMsg(string);
    }

    public static void w(String tag, String string) {
        if (W < LinkLogger.level) {
            return;
        }
        VLog.w(TAG, "[" + tag + "]" + string);
        addDebugShowMsg(string);
    }

    public static void e(String tag, String string) {
        if (E < LinkLogger.level) {
            return;
        }
        VLog.e(TAG, "[" + tag + "]" + string);
        addDebugShowMsg(string);
    }

    public static void w(String tag, String string, Throwable e) {
        if (W < LinkLogger.level) {
            return;
        }
        VLog.w(TAG, "[" + tag + "]" + string, e);
        addDebugShowMsg(string);
    }

    public static void e(String tag, String string, Throwable e) {
        if (E < LinkLogger.level) {
            return;
        }
        VLog.e(TAG, "[" + tag + "]" + string, e);
        addDebugShowMsg(string);
    }

    public static void e(String string, Throwable e) {
        if (E < LinkLogger.level) {
            return;
        }
        VLog.e(TAG, string + "\n", e);
        addDebugShowMsg(string);
    }
}
