package com.vivo.videowidgetmix.ui.viewpager;

import android.content.Context;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Scroller base: the shared motion state of a scroll (start, final and current positions, time,
 * mode, bounds and velocity) and the fling spline table. Subclasses compute the motion; callers read
 * the current position until the scroll is finished.
 */
public class BaseScroller {
    private static final int NB_SAMPLES = 100;
    /** Distance covered (0 to 1) at each hundredth of a fling's duration. */
    protected static final float[] SPLINE_POSITION = new float[NB_SAMPLES + 1];

    static {
        // Same fling curve as app.anim.scroll.OverScroller: for each time sample, bisection finds
        // the curve parameter and stores the distance at it.
        float xMin = 0.0f;
        for (int i = 0; i < NB_SAMPLES; i++) {
            final float alpha = (float) i / NB_SAMPLES;
            float xMax = 1.0f;
            float x;
            float coef;
            while (true) {
                x = xMin + (xMax - xMin) / 2.0f;
                coef = 3.0f * x * (1.0f - x);
                float tx = coef * ((1.0f - x) * 0.175f + x * 0.35000002f) + x * x * x;
                if (Math.abs(tx - alpha) < 1E-5) {
                    break;
                }
                if (tx > alpha) {
                    xMax = x;
                } else {
                    xMin = x;
                }
            }
            SPLINE_POSITION[i] = coef * ((1.0f - x) * 0.5f + x) + x * x * x;
        }
        SPLINE_POSITION[NB_SAMPLES] = 1.0f;
    }

    protected boolean finished = true;
    protected int mode;
    protected long startTime;
    protected int startX;
    protected int startY;
    protected int finalX;
    protected int finalY;
    protected int currX;
    protected int currY;
    protected float deltaX;
    protected float deltaY;
    protected float durationReciprocal;
    protected Interpolator interpolator;
    protected int minX;
    protected int maxX;
    protected int minY;
    protected int maxY;
    protected float currVelocity;
    protected float distance;

    /** A null interpolator moves at a constant speed. */
    public BaseScroller(Context context, Interpolator interpolator) {
        this.interpolator = interpolator != null ? interpolator : new LinearInterpolator();
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getCurrX() {
        return currX;
    }

    public final int getCurrY() {
        return currY;
    }

    /** Stops the scroll at its final position. */
    public void abortAnimation() {
        currX = finalX;
        currY = finalY;
        finished = true;
    }
}
