/*
 * Shared, ready-made interpolators for scroll and transition animations. They are stateless, so
 * one static instance can serve every caller. The four-argument PathInterpolators are cubic
 * Béziers from (0,0) to (1,1), and the static block builds a two-segment custom path plus an
 * overshoot curve. The anonymous interpolators supply an anticipate-style curve, a bounce built
 * from it, and quintic and cubic ease-outs.
 */
package app.anim.scroll;

import android.graphics.Path;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

public class Interpolators {

    public static final Interpolator linearInterpolator = new LinearInterpolator();

    public static final Interpolator accelerateInterpolator = new AccelerateInterpolator();

    public static final Interpolator accelerateInterpolator15 = new AccelerateInterpolator(1.5f);

    public static final Interpolator accelerateInterpolator2 = new AccelerateInterpolator(2f);

    public static final Interpolator decelerateInterpolator = new DecelerateInterpolator();

    public static final Interpolator decelerateInterpolator15 = new DecelerateInterpolator(1.5f);

    public static final Interpolator decelerateInterpolator17 = new DecelerateInterpolator(1.7f);

    public static final Interpolator decelerateInterpolator2 = new DecelerateInterpolator(2f);

    public static final Interpolator decelerateInterpolator25 = new DecelerateInterpolator(2.5f);

    public static final Interpolator decelerateInterpolator3 = new DecelerateInterpolator(3f);

    public static final Interpolator pathInterpolator;

    public static final Interpolator overshootInterpolator;

    public static final Interpolator standardInterpolator = new PathInterpolator(0.3f, 0, 0.1f, 1f);

    public static final Interpolator fastOutSlowInInterpolator = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

    public static final Interpolator fastOutLinearInInterpolator = new PathInterpolator(0.2f, 0f, 0f, 1f);

    public static final Interpolator linearOutSlowInInterpolator = new PathInterpolator(0.6f, 0f, 0.4f, 1f);

    /**
     * Reads anticipateInterpolator only when called, so being declared before that field is
     * harmless. Input 0 gives anticipate(1) ≈ 1, so 1 − 1 = 0. Input 1 gives anticipate(0) = 0, so
     * 1 − 0 = 1, and the decelerate curve keeps both ends.
     */
    public static final Interpolator fastOutSlowInBounce = new Interpolator() {
        @Override
        public float getInterpolation(float v) {
            return decelerateInterpolator3.getInterpolation(1 - anticipateInterpolator.getInterpolation(1 - v));
        }
    };

    public static final Interpolator anticipateInterpolator = new Interpolator() {

        private float anticipate(float t) {
            // The divisor normalizes the top: at t = 1 the numerator is 1 − 0.35/1.35 ≈ 0.7407407,
            // giving 1, while t = 0 gives 0.
            return (1 - (0.35f / ((t) + 0.35f))) / 0.7407408f;
        }

        @Override
        public float getInterpolation(float v) {
            return anticipate(v);
        }
    };

    public static final Interpolator easeOutQuint = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            // Shifting t by −1 makes (t−1)^5 + 1, so 0.5 maps to 0.96875.
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    public static final Interpolator easeOutCubic = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            // Same shift with a cube, so 0.5 maps to 0.875.
            t -= 1.0f;
            return t * t * t + 1.0f;
        }
    };

    static {
        // The path must start at (0,0) and end at (1,1), which PathInterpolator requires. Its
        // first cubic rises to 0.4 by x ≈ 0.167 and its second eases into 1.
        Path standardPath = new Path();
        standardPath.moveTo(0, 0);
        standardPath.cubicTo(0.05f, 0, 0.133333f, 0.08f, 0.166666f, 0.4f);
        standardPath.cubicTo(0.225f, 0.94f, 0.5f, 1f, 1f, 1f);
        pathInterpolator = new PathInterpolator(standardPath);

        // Tension 1.2 lets the value pass 1 slightly before settling back.
        overshootInterpolator = new OvershootInterpolator(1.2f);
    }
}
