/*
 * Position tracker that scrolls in three modes and is polled by the caller: each frame the caller
 * runs computeScrollOffset and reads currX/currY. Scroll mode eases between a start and a delta
 * over a fixed duration. Fling mode follows a spline whose position samples are built once in
 * static tables. Spring mode hands currY to an androidx SpringAnimation through a float property.
 * Scroll segments can be chained: when one ends, advanceSegment starts the next and tells the
 * ScrollerListener. The last segment can ask for a rebound instead of finishing. A multi-segment
 * run switches ScrollUtils to its fast scale, which is reset when a timed-out segment has no
 * successor.
 */
package app.anim.scroll;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.os.Build;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.ArrayList;
import java.util.List;

public class OverScroller {
    /**
     * Segment most recently started; its rebound flag decides what happens when no further segment
     * follows.
     */
    private ScrollSegment currentSegment;

    private int mode;

    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;
    private static final int SPRING_MODE = 3;

    /**
     * Density times 160, a per-device factor used to convert frictions into pixel-based
     * decelerations.
     */
    private final float physicalCoeff;

    public final boolean isFinished() {
        return finished;
    }

    private int startX;
    private int startY;
    private int finalX;

    public final int getFinalY() {
        return finalY;
    }

    private int finalY;

    public final int getCurrX() {
        return currX;
    }

    public final int getCurrY() {
        return currY;
    }

    private int currX;
    private int currY;
    private long startTime;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Holds 1/duration so that elapsed milliseconds times this value gives the progress fraction.
     */
    private float durationReciprocal;
    private float deltaX;
    private float deltaY;
    private int duration;

    /**
     * ln 0.78 / ln 0.9 ≈ 2.358, the exponent base used by the fling distance and duration
     * formulas.
     */
    private static float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
    /**
     * Speed magnitude at fling start; getCurrVelocity decays from it in non-fling modes.
     */
    private float initialVelocity;
    private float currentVelocity;

    private static final float INFLEXION = 0.35f;
    /**
     * Deceleration used only in getCurrVelocity's linear decay.
     */
    private float flingFriction;
    private float friction;

    private boolean finished = true;
    ScrollerListener listener;
    private boolean flywheel;
    /**
     * Combined with friction in every fling distance and duration computation.
     */
    private float splineFriction;

    private boolean started = false;

    private static final float SPLINE_TIME_SCALE = 8.0f;
    private static float SPLINE_NORMALIZE;

    static {
        // Set to 1 first so the call below returns the raw curve value; its inverse then makes
        // viscousFluid(1) equal 1.
        SPLINE_NORMALIZE = 1.0f;
        SPLINE_NORMALIZE = 1.0f / viscousFluid(1.0f);
    }

    /**
     * Same viscous curve as the interpolator class, with time scaled by 8, but normalized inside
     * the function. It is the default easing in scroll mode when no interpolator is set.
     */
    static float viscousFluid(float t) {
        t *= SPLINE_TIME_SCALE;
        float mValue;
        if (t < 1.0f) {
            mValue = t - (1.0f - (float) Math.exp(-t));
        } else {
            final float START = 0.36787945f;
            mValue = START + (1.0f - (float) Math.exp(1.0f - t)) * 0.63212055f;
        }

        return SPLINE_NORMALIZE * mValue;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    private static final int NB_SAMPLES = 100;
    private final static float[] SPLINE_POSITION;
    private final static float[] SPLINE_VELOCITY;

    static {
        // Builds 101 samples of fling progress against time. For each time alpha, bisection finds
        // the Bézier parameter whose time curve equals alpha within 1e-5, and the position curve
        // is then evaluated at that parameter.
        SPLINE_POSITION = new float[NB_SAMPLES + 1];
        SPLINE_VELOCITY = new float[NB_SAMPLES + 1];

        // These lower bounds are not reset per sample: alpha only grows, so each root lies above
        // the previous one and the search range can start there.
        float x_min = 0.0f;
        float y_min = 0.0f;

        for (int i = 0; i < NB_SAMPLES; i++) {
            final float alpha = (float) i / NB_SAMPLES;

            float x_max = 1.0f;
            float x, tx, coef;
            while (true) {
                x = x_min + (x_max - x_min) / 2.0f;
                coef = 3.0f * x * (1.0f - x);
                tx = coef * ((1.0f - x) * 0.175f + x * 0.35000002f) + x * x * x;
                if (Math.abs(tx - alpha) < 1E-5) break;
                if (tx > alpha) x_max = x;
                else x_min = x;
            }
            SPLINE_POSITION[i] = coef * ((1.0f - x) * 0.5f + x) + x * x * x;

            float y_max = 1.0f;
            float y, dy, coef2;
            while (true) {
                y = y_min + (y_max - y_min) / 2.0f;
                coef2 = 3.0f * y * (1.0f - y);
                dy = coef2 * ((1.0f - y) * 0.5f + y) + y * y * y;
                if (Math.abs(dy - alpha) < 1E-5) break;
                if (dy > alpha) y_max = y;
                else y_min = y;
            }
            SPLINE_VELOCITY[i] = coef2 * ((1.0f - y) * 0.175f + y * 0.35000002f) + y * y * y;
        }

        // The loop stops at index 99, so the end sample is set to exactly 1 here.
        SPLINE_VELOCITY[100] = SPLINE_POSITION[100] = 1.0f;
    }

    private int splineDistance;

    /**
     * Distance is friction·splineFriction·e^(l·D/(D−1)), with D/(D−1) ≈ 1.736, so distance grows
     * faster than linearly with speed.
     */
    private double splineFlingDistance(float velocity) {
        double l = computeLogDistance(velocity);
        return this.friction * this.splineFriction * (Math.exp(DECELERATION_RATE / (DECELERATION_RATE - 1.0D) * l));

    }

    private int splineFlingDuration(float velocity) {
        final double l = computeLogDistance(velocity);
        // Duration in milliseconds is 1000·e^(l/(D−1)), with 1/(D−1) ≈ 0.736.
        return (int) (1000.0f * Math.exp(l / (DECELERATION_RATE - 1.0)));
    }

    private double computeLogDistance(float velocity) {
        // Velocity 0 makes the log −infinity, which drives both the duration and the distance to
        // 0.
        return Math.log(INFLEXION * Math.abs(velocity) / (this.friction * this.splineFriction));
    }

    /**
     * One leg of a chained scroll. With useEndX or useEndY the delta is recomputed from the end
     * coordinate when the leg starts; otherwise the stored delta is used.
     */
    public static class ScrollSegment {
        private int startX;
        private int startY;
        private int deltaX;
        private int deltaY;
        private int duration;
        private int endX;
        private int endY;
        private boolean useEndX;
        private boolean useEndY;
        private TimeInterpolator interpolator;

        public ScrollSegment(int startX, int startY, int deltaX, int deltaY, int duration, int endX, int endY, boolean useEndX, boolean useEndY, TimeInterpolator interpolator) {
            this.startX = startX;
            this.startY = startY;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.endX = endX;
            this.endY = endY;
            this.useEndX = useEndX;
            this.useEndY = useEndY;
            this.duration = duration;
            this.interpolator = interpolator;
        }

        /**
         * When this is the last segment, its end calls triggerRebound instead of marking the
         * scroller finished.
         */
        private boolean rebound;

        public void setRebound(boolean rebound) {
            this.rebound = rebound;
        }

        /**
         * Leaves both useEnd flags false, so deltaX and deltaY are always used as given.
         */
        public ScrollSegment(int startX, int startY, int deltaX, int deltaY, int duration, TimeInterpolator interpolator) {
            super();
            this.startX = startX;
            this.startY = startY;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.duration = duration;
            this.interpolator = interpolator;
            this.useEndY = false;
            this.useEndX = false;
        }
    }

    private List<ScrollSegment> segments = new ArrayList<>();
    /**
     * −100 marks "no chain": advanceSegment bumps it to −99, which fails the lower-bound check, so
     * a lone segment never advances.
     */
    private int currentSegmentIndex = -100;

    public void setListener(ScrollerListener listener) {
        this.listener = listener;
    }

    private void clearSegments() {
        // The list passed to startSegments is kept by reference, so clearing here also empties the
        // caller's list.
        segments.clear();
        currentSegmentIndex = -100;
    }

    public OverScroller(Context context) {
        this(context, null);
    }

    public OverScroller(Context context, Interpolator interpolator) {
        // Enables flywheel velocity stacking when the app targets Honeycomb or later.
        this(context, interpolator, context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB);
    }

    public OverScroller(Context context, Interpolator interpolator, boolean flywheel) {
        // May be null, in which case scroll mode falls back to viscousFluid.
        this.interpolator = interpolator;

        physicalCoeff = context.getResources().getDisplayMetrics().density * 160.0f;

        friction = ViewConfiguration.getScrollFriction();
        flingFriction = scaledGravity(friction);
        this.flywheel = flywheel;

        splineFriction = scaledGravity(0.84f);
    }

    private float scaledGravity(float scrollFriction) {
        return physicalCoeff * 386.0878f * scrollFriction;
    }

    /**
     * Only Y is retargeted: deltaY is recomputed against the existing startY and the scroll is
     * marked unfinished so polling continues.
     */
    public void setFinalY(int newY) {
        finalY = newY;
        deltaY = finalY - startY;
        finished = false;
    }

    public void forceFinished() {
        // Jumps straight to the targets, drops any segment chain and stops a running spring.
        currX = finalX;
        currY = finalY;
        clearSegments();
        if (null != springAnimation) {
            if (springAnimation.isRunning()) {
                springAnimation.cancel();
            }
        }
        finished = true;
    }

    public final int getDuration() {
        return duration;
    }

    /**
     * 启动滚动，nowX，nowY表示滚动开始的位置，destX和destY是滚动的距离
     *
     * @param duration 滚动的时长
     */
    public void startScroll(int nowX, int nowY, int destX, int destY, int duration) {
        // Any spring in flight is cancelled so it stops writing currY.
        if (null != springAnimation) {
            springAnimation.cancel();
        }
        mode = SCROLL_MODE;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        startX = nowX;
        startY = nowY;
        finalX = startX + destX;
        finalY = startY + destY;
        deltaX = destX;
        deltaY = destY;
        // A duration of 0 makes this infinite, but computeScrollOffset then goes straight to the
        // time-up branch and never uses it.
        durationReciprocal = 1.0f / this.duration;
    }

    public void startSegments(List<ScrollSegment> segmentList) {
        // A single segment starts directly without setting the index or fast scale, so it cannot
        // advance afterwards.
        if (segmentList == null || segmentList.isEmpty()) return;
        if (segmentList.size() == 1) {
            startSegment(segmentList.get(0));
            return;
        }
        currentSegmentIndex = 0;
        segments = segmentList;
        // Switches ScrollUtils to its fast scale while the chain runs.
        ScrollUtils.setFastScale();
        startSegment(segments.get(currentSegmentIndex));
    }

    public void startSegment(ScrollSegment segment) {
        int nowPos = segment.startY;
        // The live scroll position from the listener replaces the segment's startY, so each leg
        // begins where the view actually is.
        if (null != listener) nowPos = listener.getNowScrollY();
        int dx = segment.deltaX;
        int dy = segment.deltaY;

        if (segment.useEndX) dx = segment.endX - segment.startX;
        // Example: startY 100, listener reports 140, endY 300 gives dy 160, so the leg still ends
        // at 300. Without useEndY the leg would end at 140 + deltaY. X is always measured from the
        // segment's startX.
        if (segment.useEndY) dy = segment.endY - nowPos;

        currentSegment = segment;
        startScroll(segment.startX, nowPos, dx, dy, segment.duration);
        // Set after startScroll. A null interpolator keeps whichever one was active before.
        if (null != segment.interpolator) {
            setInterpolator(segment.interpolator);
        }
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public static ScrollSegment createSegment(int startX, int endX, int dx, int dy, int duration, int endx, int endY, boolean useEndX, boolean useEndY, TimeInterpolator interpolator) {
        // The second argument becomes the segment's startY.
        return new ScrollSegment(startX, endX, dx, dy, duration, endx, endY, useEndX, useEndY, interpolator);
    }

    public static ScrollSegment createShortSegment(int startX, int endX, int dx, int dy, int duration, TimeInterpolator interpolator) {
        return new ScrollSegment(startX, endX, dx, dy, duration, interpolator);
    }

    public void startScrollWithDuration(int startY, int dy, int duration, float velocity) {
        // Spring-scrolls only along Y, from startY by dy.
        startSpringScroll(0, startY, 0, dy, duration, velocity);
    }

    public void startSpringScroll(int startX, int startY, int dX, int dy, int duration, float velocity) {
        if (null != springAnimation) {
            springAnimation.cancel();
        }
        // In this mode X never moves. Duration only feeds durationReciprocal, and completion comes
        // from the spring's end callback.
        mode = SPRING_MODE;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        this.finalX = startX + dX;
        this.finalY = startY + dy;
        this.deltaX = dX;
        this.deltaY = dy;
        if (this.duration > 0) {
            durationReciprocal = 1.0f / duration;
        } else {
            durationReciprocal = 1;
        }
        this.currX = startX;
        this.currY = startY;
        springAnimation = new SpringAnimation(this, springPositionProperty);
        // The spring pulls currY toward finalY with stiffness 250 and damping ratio 0.95, starting
        // at the given velocity in units per second.
        springAnimation.setSpring(new SpringForce(finalY).setStiffness(250f).setDampingRatio(0.95f));
        springAnimation.setStartVelocity(velocity);
        springAnimation.animateToFinalPosition(finalY);
        springAnimation.addEndListener((animation, canceled, value, endVelocity) -> {
            onSpringEnd(animation, canceled, value, endVelocity);
        });

        // Zeroed so getCurrVelocity's decay formula starts from 0 in this mode.
        initialVelocity = 0;
    }

    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
    }

    public void extendDuration(int extend) {
        // The new total is measured from the original start: 300 ms elapsed plus an extension of
        // 200 gives duration 500.
        int passed = timePassed();
        duration = passed + extend;
        durationReciprocal = 1.0f / duration;
        finished = false;
    }

    public float getCurrVelocity() {
        // Fling mode reports the spline velocity from the last computeScrollOffset. Other modes
        // decay linearly from initialVelocity with elapsed time.
        if (mode == FLING_MODE) return currentVelocity;

        return initialVelocity - (flingFriction * timePassed()) / 2000.0f;
    }

    /**
     * Returns false only if already finished. The call that completes a scroll still returns true,
     * so callers read the final position once more. Spring mode returns true without touching
     * positions because the spring writes currY itself.
     */
    public boolean computeScrollOffset() {

        if (finished) {
            return false;
        }
        if (mode == SPRING_MODE) {
            return true;
        }

        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
        if (timePassed < duration) {
            switch (mode) {
                case SCROLL_MODE:
                    float sc;
                    if (null == interpolator) {
                        sc = viscousFluid(timePassed * durationReciprocal);
                    } else {
                        sc = interpolator.getInterpolation(timePassed * durationReciprocal);
                    }
                    currX = startX + Math.round(sc * deltaX);
                    currY = startY + Math.round(sc * deltaY);
                    break;
                case FLING_MODE:
                    // Samples are linearly interpolated. Progress 0.255 gives index 25, and the
                    // distance is SPLINE_POSITION[25] plus half the gap to [26].
                    float timePercent = timePassed / (float) duration;
                    int index = (int) (NB_SAMPLES * timePercent);
                    float distanceCoef = 1.f;
                    float velocityCoef = 0.f;
                    // At or beyond the last sample, the distance stays 1 and the velocity 0.
                    if (index < NB_SAMPLES) {
                        final float t_inf = (float) index / NB_SAMPLES;
                        final float t_sup = (float) (index + 1) / NB_SAMPLES;
                        final float d_inf = SPLINE_POSITION[index];
                        final float d_sup = SPLINE_POSITION[index + 1];
                        velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
                        distanceCoef = d_inf + (timePercent - t_inf) * velocityCoef;
                    }

                    // Slope of the spline times the fling distance per millisecond, converted to
                    // per second.
                    currentVelocity = velocityCoef * splineDistance / duration * 1000.0f;
                    currX = startX + Math.round(distanceCoef * (finalX - startX));
                    // Positions are clamped to the bounds passed to startFling.
                    currX = Math.min(currX, maxX);
                    currX = Math.max(currX, minX);

                    currY = startY + Math.round(distanceCoef * (finalY - startY));
                    currY = Math.min(currY, maxY);
                    currY = Math.max(currY, minY);

                    // Reaching both targets before the duration ends finishes the fling early. The
                    // chain logic then runs, but this path does not reset the ScrollUtils scale.
                    if (currX != finalX || currY != finalY) return true;
                    if (advanceSegment()) {
                        if (null != listener) {
                            listener.doNextScroll();
                        }
                    } else {
                        if (null != currentSegment && currentSegment.rebound) {
                            currentSegment = null;
                            if (null != listener) {
                                listener.triggerRebound();
                            }
                        } else {
                            currentSegment = null;
                            clearSegments();
                            finished = true;
                        }
                    }
                    break;
            }
        } else {//时间到了
            // Time is up: the next segment starts if there is one. Otherwise the last segment may
            // trigger a rebound, or the scroller snaps to its targets and finishes.
            if (advanceSegment()) {
                if (null != listener) {
                    listener.doNextScroll();
                }
            } else {
                ScrollUtils.resetScale();
                if (null != currentSegment && currentSegment.rebound) {
                    currentSegment = null;
                    if (null != listener) {
                        listener.triggerRebound();
                    }
                } else {
                    currentSegment = null;

                    currX = finalX;
                    currY = finalY;
                    clearSegments();
                    finished = true;
                }
            }
        }
        return true;
    }

    private boolean advanceSegment() {
        // Advances only inside a chain set up by startSegments; the −100 sentinel keeps this false
        // otherwise.
        currentSegmentIndex++;
        if (currentSegmentIndex >= 0 && currentSegmentIndex < segments.size()) {
            startSegment(segments.get(currentSegmentIndex));
            return true;
        }
        return false;
    }

    public void startFling(int startX, int startY
            , int velocityX, int velocityY
            , int minX, int maxX, int minY, int maxY) {

        // Flywheel stacking: while a previous scroll is still running, its current speed is split
        // along its direction. It is added to the new velocity only if both axes keep their sign,
        // so 800 and then a new 1000 the same way flings at 1800.
        if (flywheel && !isFinished()) {

            float currentVelocity = getCurrVelocity();

            float dx = finalX - this.startX;
            float dy = finalY - this.startY;
            float distance = (float) Math.hypot(dx, dy);

            float oldVelocityX = dx / distance * currentVelocity;
            float oldVelocityY = dy / distance * currentVelocity;

            float newVelocityX = velocityX;
            float newVelocityY = velocityY;
            // 方向一致时叠加当前的速度
            if (Math.signum(newVelocityX) == Math.signum(oldVelocityX)
                    && Math.signum(newVelocityY) == Math.signum(oldVelocityY)) {
                velocityX = (int) (newVelocityX + oldVelocityX);
                velocityY = (int) (newVelocityY + oldVelocityY);
            }

        }
        if (null != springAnimation) {
            springAnimation.cancel();
        }
        mode = FLING_MODE;
        finished = false;

        // Speed is the vector magnitude, and its per-axis share sets where the distance goes.
        float velocity = (float) Math.hypot(velocityX, velocityY);

        initialVelocity = velocity;
        duration = splineFlingDuration(velocity);
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;

        // With zero speed the distance is 0 anyway, so the coefficient of 1 only avoids dividing
        // by zero.
        float coeffX = velocity == 0 ? 1.0f : velocityX / velocity;
        float coeffY = velocity == 0 ? 1.0f : velocityY / velocity;

        double totalDistance = splineFlingDistance(velocity);
        // Speed from hypot is never negative, so this is the distance magnitude, or 0 when speed
        // is 0.
        splineDistance = (int) (totalDistance * Math.signum(velocity));

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        // Targets are clamped to the bounds, so the scroll can stop short of the spline distance.
        finalX = startX + (int) Math.round(totalDistance * coeffX);
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);

        finalY = startY + (int) Math.round(totalDistance * coeffY);
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }

    /**
     * Used only in scroll mode; segments may replace it.
     */
    private TimeInterpolator interpolator;

    /**
     * Callbacks for chained segments: doNextScroll fires when a leg hands over, getNowScrollY
     * supplies the live start position, and triggerRebound fires when a rebound leg ends the
     * chain.
     */
    public interface ScrollerListener {
        void doNextScroll();

        int getNowScrollY();

        void triggerRebound();
    }

    private SpringAnimation springAnimation;

    private static final FloatPropertyCompat<OverScroller> springPositionProperty = new FloatPropertyCompat<OverScroller>("splineOverScrollerSpring") {
        @Override
        public float getValue(OverScroller object) {
            return object.currY;
        }

        @Override
        public void setValue(OverScroller object, float value) {
            // The spring's float position is truncated into the integer currY.
            object.currY = (int) value;
        }
    };

    private void onSpringEnd(DynamicAnimation<?> animation, boolean canceled, float value, float velocity) {
        // Snaps to finalY and finishes whether or not the spring was cancelled.
        currY = finalY;
        springAnimation = null;
        finished = true;
    }
}
