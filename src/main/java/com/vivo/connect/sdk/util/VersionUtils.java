package com.vivo.connect.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.vivo.connect.logger.EasyLog;

/**
 * Version of the installed connectivity service package.
 */
public final class VersionUtils {

    private static final String TAG = "VersionUtils";
    private static final String CONNECT_BASE_PACKAGE = "com.vivo.connbase";

    private VersionUtils() {
    }

    /**
     * The version code of com.vivo.connbase, or -1 when it is not installed.
     */
    public static int getVersionCode(Context context) {
        try {
            return (int) context.getPackageManager().getPackageInfo(CONNECT_BASE_PACKAGE, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            EasyLog.e(TAG, "getVersionCode error:" + e);
            return -1;
        }
    }
}
