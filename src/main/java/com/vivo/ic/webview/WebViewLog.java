/*
 * Static logging wrapper that sends every message under one fixed tag, with the caller's tag and "
 * >>> " in front of the text. Output is gated by a flag settled on first use and then cached.
 */
package com.vivo.ic.webview;

import utils.Logger;
import vivo.util.VLog;

public class WebViewLog {

    private static Boolean debugEnabled = null;

    /**
     * Decided once per process: enabled only when Logger reports debug and VLog exposes all five
     * (String, String) methods. Any missing method caches false, and reflection is not retried.
     */
    private static boolean isLogEnabled() {
        if (debugEnabled == null) {
            if (!Logger.isDebugEnabled()) {
                debugEnabled = Boolean.FALSE;
            } else {
                try {
                    VLog.class.getMethod("v", String.class, String.class);
                    VLog.class.getMethod("i", String.class, String.class);
                    VLog.class.getMethod("d", String.class, String.class);
                    VLog.class.getMethod("w", String.class, String.class);
                    VLog.class.getMethod("e", String.class, String.class);
                    debugEnabled = Boolean.TRUE;
                } catch (Exception e) {
                    e.printStackTrace();
                    debugEnabled = Boolean.FALSE;
                }
            }
        }
        return debugEnabled;
    }

    public static void logDebug(String tag, String message) {
        if (isLogEnabled()) {
            VLog.d("CommonWebView", tag + " >>> " + message);
        }
    }

    //e
    public static void logError(String tag, String message) {
        if (isLogEnabled()) {
            VLog.e("CommonWebView", tag + " >>> " + message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (isLogEnabled()) {
            VLog.i("CommonWebView", tag + " >>> " + message);
        }
    }

    //w
    public static void logWarn(String tag, String message) {
        if (isLogEnabled()) {
            VLog.w("CommonWebView", tag + " >>> " + message);
        }
    }
}
