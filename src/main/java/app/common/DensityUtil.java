/*
 * Converts dp to pixels with the system display density, treating a density of 2.75 as 3.0 and
 * rounding half up.
 */
package app.common;

import android.content.res.Resources;

public class DensityUtil {

    public static int dpToPx(float dp) {
        return (int) (dp * getDensity() + 0.5F);
    }

    public static float getDensity() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return density == 2.75F ? 3.0F : density;
    }
}
