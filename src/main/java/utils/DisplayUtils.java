/*
 * Reads display measures from a context's resources: dp in pixels, and the status and navigation
 * bar heights looked up by name in the android package. It also checks for a tablet and for
 * portrait orientation, and tests a colour's luminance. Nothing is cached, so each call reads the
 * current configuration.
 */
package utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.core.graphics.ColorUtils;

/**
 * Display and system-bar measures.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 2.75 is 8.25,
        // which gives 8, and at density 2.625 it is 7.875, which also gives 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        if (context == null) {
            return 0;
        }
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform defines no such dimen, and the height is then
        // 0.
        int resId = resources.getIdentifier(name, "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the shorter side of the screen, so the answer stays the same
        // after rotation; a null context counts as no tablet.
        return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * True when the colour is dark, so that content on it is drawn light.
     */
    public static boolean isLightColor(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5;
    }
}
