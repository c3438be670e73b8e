/*
 * Holds the SDK version string and a numeric function code; logcat writes the version through
 * LinkLogger at debug level.
 */
package com.vivo.vsync.sdk;

/**
 * Version
 *
 */
public class Version {
    /**
     * Version
     */
    public static final String VERSION = "1.1.1.6";

    public static final int FUNCTION_CODE = 1110;
    private static final String TAG = "Version";

    public void logcat() {
        LinkLogger.d(TAG, "VSync version:" + VERSION + " gff07a058"
                + "\nBUILD_FINGER_PRINT:" + "commitid exception");
    }
}
