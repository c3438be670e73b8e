/*
 * Tells whether layout runs right to left, judged either from the default locale or from a
 * context's configuration, and the two can disagree.
 */
package utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public final class RtlHelper {
    private RtlHelper() {
    }

    public static boolean isRtl() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
