package utils;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * System colours. The maker's phones keep a palette of system colours (by key, and as day and
 * night arrays from ROM 14); it is not on this host, so views fall back to the default colour:
 * the theme's accent, or the library's system blue.
 */
public final class ThemeResourceHelper {
    private static final int SYSTEM_BLUE = 0xFF456FFF;

    private ThemeResourceHelper() {
    }

    public interface SystemColorCallback {
        void setSystemColorByDayModeRom14(int[] colors);

        void setSystemColorNightModeRom14(int[] colors);

        void setSystemColorRom13AndLess(float alpha);

        void setViewDefaultColor();
    }

    /**
     * From ROM 15 views follow the system colour unless told otherwise.
     */
    public static boolean checkRom15AndCurrentThemeIsFollowColor() {
        return RomVersionUtils.getRomVersion(null) >= 15f;
    }

    /**
     * Calls exactly one callback before returning: ROM 13 and earlier takes the single system
     * colour; otherwise, with no palette here, the view keeps its default colour.
     */
    public static void resolveSystemColor(Context context, boolean followSystemColor, SystemColorCallback callback) {
        if (followSystemColor && RomVersionUtils.getRomVersion(context) < 14f) {
            callback.setSystemColorRom13AndLess(1f);
        } else {
            callback.setViewDefaultColor();
        }
    }

    public static boolean hasSystemColors(int[] colors) {
        return colors != null && colors.length >= 4;
    }

    public static int getSystemColorRom13AndLess() {
        return SYSTEM_BLUE;
    }

    public static int getSystemColor(Context context, String key, int defaultColor) {
        return defaultColor;
    }

    public static int getDefaultColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, SYSTEM_BLUE);
        a.recycle();
        return color;
    }
}
