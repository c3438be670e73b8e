package utils;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

import app.common.FontSizeUtils;

/**
 * Font-size levels of the system (1-based, from FontSizeUtils' table of scales).
 */
public final class FontScaleHelper {
    private FontScaleHelper() {
    }

    /**
     * True when the system font size is at or above the given level.
     */
    public static boolean isFontScaleLevelLimited(Context context, int level) {
        return FontSizeUtils.getFontSizeLevel(context) >= level;
    }

    /**
     * Caps a text sized in sp at the scale of the given level: above it, the size is set in px as
     * if the system scale were that level's. A size already set in px is left alone, so repeated
     * calls don't shrink it again; before Android 11, which can't tell the unit, sizes are left as
     * they are.
     */
    public static void setFontScaleLevel(Context context, TextView view, int level) {
        float[] scales = FontSizeUtils.getSystemFontScales();
        float fontScale = context.getResources().getConfiguration().fontScale;
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R || level < 1 || level > scales.length || fontScale <= scales[level - 1]
                || view.getTextSizeUnit() != TypedValue.COMPLEX_UNIT_SP) {
            return;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() / fontScale * scales[level - 1]);
    }
}
