/*
 * Maps an integer type code to an animation Interpolator. Codes 1 to 7 return preset curves held
 * in fields, and any other code returns a new LinearInterpolator. The emphasize curve is static,
 * so all instances share it. The other curves belong to each instance.
 */
package com.vivo.videowidgetmix.ui;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

public class InterpolatorFactory {
    /**
     * Static, unlike the other curves, so every factory returns the same object for type 6.
     */
    protected static Interpolator emphasizeInterpolator = new PathInterpolator(0.36f, 0.36f, 0.2f, 1f);
    protected Interpolator standardInterpolator = new PathInterpolator(0.4f, 0.0f, 0.4f, 1f);
    protected Interpolator smoothInterpolator = new PathInterpolator(0.15f, 0.3f, 0.25f, 1f);

    protected Interpolator accelerateInterpolator = new PathInterpolator(0.3f, 0.0f, 0.5f, 1f);
    /**
     * When true, getInterpolator ignores the type and always builds a linear curve. Nothing in
     * this class sets it.
     */
    private boolean linearOnly = false;

    protected Interpolator easeInOutInterpolator = new PathInterpolator(0.3f, 0.0f, 0.3f, 1f);

    protected AccelerateDecelerateInterpolator accelerateDecelerateInterpolator =
            new AccelerateDecelerateInterpolator();
    /**
     * A factor of 5 makes the slow-down much steeper than the default factor of 1.
     */
    protected DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(5f);

    /**
     * Preset codes return the stored instance, so repeated calls with the same code return one
     * shared object. For example, getInterpolator(3) always returns easeInOutInterpolator. Codes
     * such as 0 or 8 return a fresh LinearInterpolator each time.
     */
    public Interpolator getInterpolator(int type) {
        if (linearOnly) {
            return new LinearInterpolator();
        }
        if (type == 1) {
            return standardInterpolator;
        } else if (type == 2) {
            return accelerateInterpolator;
        } else if (type == 3) {
            return easeInOutInterpolator;
        } else if (type == 4) {
            return accelerateDecelerateInterpolator;
        } else if (type == 5) {
            return decelerateInterpolator;
        } else if (type == 6) {
            return emphasizeInterpolator;
        } else if (type == 7) {
            return smoothInterpolator;
        } else {
            return new LinearInterpolator();
        }
    }
}
