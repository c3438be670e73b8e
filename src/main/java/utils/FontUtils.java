package utils;

import android.widget.TextView;

import app.common.TypefaceUtil;

/**
 * The system font at a weight (the maker's weights: 60 regular, 70 medium), through the app's
 * TypefaceUtil.
 */
public final class FontUtils {
    private static final int WEIGHT_REGULAR = 60;

    private FontUtils() {
    }

    public static void applyFont(TextView view) {
        applyFont(view, WEIGHT_REGULAR);
    }

    public static void applyFont(TextView view, int weight) {
        TypefaceUtil.applyTypeface(view, weight);
    }
}
