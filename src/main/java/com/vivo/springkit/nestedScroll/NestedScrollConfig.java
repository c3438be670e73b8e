package com.vivo.springkit.nestedScroll;

import android.content.Context;

/**
 * The spring-overscroll settings: how far a view can be pulled past its edge, half the display's
 * width.
 */
public final class NestedScrollConfig {
    private static int sMaxPullDistance;

    private NestedScrollConfig() {
    }

    public static void init(Context context) {
        if (sMaxPullDistance == 0) {
            sMaxPullDistance = context.getResources().getDisplayMetrics().widthPixels / 2;
        }
    }

    public static int getMaxPullDistance(Context context) {
        init(context);
        return sMaxPullDistance;
    }
}
