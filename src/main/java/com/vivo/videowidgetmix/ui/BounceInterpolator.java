/*
 * Maps animation progress onto a curve that rises from 0 to 1 on a quadratic ease and then falls
 * back. It bounces with humps of 0.3, 0.1 and 0.05 before landing on 0.
 */
package com.vivo.videowidgetmix.ui;

import android.animation.TimeInterpolator;

public class BounceInterpolator implements TimeInterpolator {

    private float easeInSegment(float k) {
        return k * k * 8f;
    }

    private float bounceOutSegment(float k) {
        float bounce = 0.7f;
        if (k < 0.3535534f) {
            return easeInSegment(k);
        } else if (k < 0.7408) {
            return easeInSegment(k - 0.54719f) + bounce;
        } else if (k < 0.9644) {
            bounce += 0.2f;
            return easeInSegment(k - 0.8526f) + bounce;
        } else {
            bounce += 0.25f;
            return easeInSegment(k - 1.0435f) + bounce;
        }
    }

    @Override
    public float getInterpolation(float t) {
        float totalDuration = 1.4760568f;
        // Stretches 0..1 over the whole curve, so t=1 gives k≈1.1225 in the last segment, where
        // 8(k−1.0435)²+0.95≈1 and the result is 0.
        t *= totalDuration;
        float onePiece = 0.3535534f; // 每部分时长
        if (t < onePiece) {
            return 1 - easeInSegment(onePiece - t);
        }
        return 1 - bounceOutSegment(t - onePiece);
    }
}
