package com.vivo.vcodecommon;

import android.util.Log;

/**
 * Stand-in for the tracker SDK's link to the maker's PC debugging tool (the maker's usage tracker,
 * whose code can't be had), which follows each record's state (1 stored, 4 failed); here each
 * report is logged under the tag "VCode/PCConn".
 */
public final class PCConnUtil {
    private PCConnUtil() {
    }

    public static void eventReport(String rid, int state, String message) {
        Log.d("VCode/PCConn", "rid=" + rid + " state=" + state + (message == null ? "" : " " + message));
    }
}
