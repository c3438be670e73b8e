package utils;

import android.content.Context;

import app.common.VersionUtil;

/**
 * The maker's OS version as a number (for example 14.0), read through the app's VersionUtil; 0
 * when it can't be read.
 */
public final class RomVersionUtils {
    private RomVersionUtils() {
    }

    public static float getRomVersion(Context context) {
        try {
            return Float.parseFloat(VersionUtil.getOsVersion());
        } catch (NumberFormatException | NullPointerException e) {
            return 0f;
        }
    }
}
