/*
 * Static helpers that the widget views call for tags, clickability, visibility, minimum size and
 * text colour. Most are thin pass-throughs to View and TextView calls. The class holds no state,
 * so the calls need no particular order.
 */
package utils;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

/**
 * Small view helpers of the widget library.
 */
public final class AnimUtil {
    private AnimUtil() {
    }

    /**
     * Views set up their fonts and button state lazily, on first use, rather than when built.
     */
    public static boolean isOptimizeEnabled(View view) {
        return view != null;
    }

    public static Object getTag(View view, int key) {
        return view.getTag(key);
    }

    public static void setTag(View view, int key, Object value) {
        view.setTag(key, value);
    }

    public static void prepareButton(TextView view) {
        view.setClickable(true);
        view.setFocusable(true);
    }

    public static void setVisibility(View view, int visibility) {
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setMinimumWidth(View view, int width) {
        view.setMinimumWidth(width);
        // A TextView also has a minimum width of its own, apart from View's, so both are set; any
        // other view gets only View's.
        if (view instanceof TextView) {
            ((TextView) view).setMinWidth(width);
        }
    }

    public static void setMinimumHeight(View view, int height) {
        view.setMinimumHeight(height);
        // As with width, a TextView's own minimum height is set beside View's.
        if (view instanceof TextView) {
            ((TextView) view).setMinHeight(height);
        }
    }

    public static ColorStateList createColorStateList(int color) {
        return ColorStateList.valueOf(color);
    }

    public static void setTextColorStateList(TextView view, ColorStateList colors) {
        // A null list leaves the current text colour in place instead of being passed to
        // setTextColor.
        if (colors != null) {
            view.setTextColor(colors);
        }
    }

    public static void setTextColor(TextView view, int color) {
        view.setTextColor(color);
    }
}
