package com.vivo.vcodecommon.logcat;

import android.util.Log;

/**
 * Stand-in for the tracker SDK's log switch (the maker's usage tracker, whose code can't be had):
 * debug logging of the "VCode" tag.
 */
public final class LogCtrl {
    private LogCtrl() {
    }

    public static boolean isLogEnabled() {
        return Log.isLoggable("VCode", Log.DEBUG);
    }
}
