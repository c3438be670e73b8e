package utils;

import app.common.DensityUtil;

/**
 * dp to px at the display's density, through the app's DensityUtil.
 */
public final class DensityHelper {
    private DensityHelper() {
    }

    public static int dp2px(float dp) {
        return DensityUtil.dpToPx(dp);
    }
}
