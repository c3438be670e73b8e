/*
 * Moves a scroll position through three modes on state inherited from BaseScroller: a timed
 * interpolated scroll, a fling that follows the SPLINE_POSITION table, and a horizontal spring
 * driven by SpringAnimation. Callers poll computeScrollOffset once per frame, and it writes currX
 * and currY from the elapsed time. When a timed scroll runs out, or a fling reaches its target
 * early, advanceSegment tries to start the next ScrollSegment and notifies the callback; if no
 * segment is left, the position snaps to its final values and the scroller finishes. In spring
 * mode the spring writes currX through springProperty, and onSpringEnd marks the scroller
 * finished.
 */
package app.anim.scroll;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.vivo.videowidgetmix.ui.viewpager.BaseScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 分段滚动器：依次执行多段滚动，并支持弹簧动画。
 */

public class SplineScroller extends BaseScroller {
    /**
     * Values for the inherited mode field; SPRING makes computeScrollOffset skip all time-based
     * work.
     */
    private static final int SCROLL_MODE = 0;
    private static final int FLING_MODE = 1;
    private static final int SPRING = 3;

    // 分段滚动的每段滚动动画时间
    public int duration = 600;
    /**
     * When set, the callback supplies the x where each new segment starts and hears about every
     * segment advance.
     */
    public ScrollCallback callback;

    public interface ScrollCallback {
        int getNowScrollX();

        void doNextScroll();
    }

    /**
     * Sentinel index; advanceSegment increments before its bounds check, so from -100 it tries
     * -99, which is out of range and starts nothing.
     */
    private int segmentIndex = -100;

    /**
     * Describes one scroll step; on each axis it holds either a relative delta or, when the
     * matching flag is set, an absolute end target.
     */
    public static class ScrollSegment {
        private int deltaX;
        private int deltaY;
        private int startX;
        private int startY;
        private int segmentDuration;
        private TimeInterpolator interpolator;
        private int endX;
        private int endY;
        /**
         * When true, startSegment ignores deltaX and measures endX from the x the segment actually
         * starts at.
         */
        private boolean useEndX = false;
        private boolean useEndY = false;

        public ScrollSegment(int startX, int startY, int deltaX, int deltaY, int duration,
                TimeInterpolator interpolator) {
            this.startX = startX;
            this.startY = startY;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.segmentDuration = duration;
            this.interpolator = interpolator;
        }

        public ScrollSegment(int startX, int startY, int deltaX, int deltaY, int duration,
                int endX, int endY, boolean useEndX, boolean useEndY,
                TimeInterpolator interpolator) {
            this.startX = startX;
            this.startY = startY;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.endX = endX;
            this.endY = endY;
            this.useEndX = useEndX;
            this.useEndY = useEndY;
            this.segmentDuration = duration;
            this.interpolator = interpolator;
        }
    }

    /**
     * Connects SpringAnimation to currX; the spring's float is truncated to int, so 120.7 becomes
     * 120, and only x is animated.
     */
    private static final FloatPropertyCompat<SplineScroller> springProperty =
            new FloatPropertyCompat<SplineScroller>("splineOverScrollerSpring") {
                @Override
                public float getValue(SplineScroller object) {
                    return object.currX;
                }

                @Override
                public void setValue(SplineScroller object, float value) {
                    object.currX = (int) value;

                }
            };

    /**
     * Holds the running spring; it is cancelled before any new scroll or spring starts and cleared
     * in onSpringEnd.
     */
    private SpringAnimation springAnimation;

    public static ScrollSegment createSegment(int startX, int startY, int deltaX, int deltaY,
            int duration, TimeInterpolator interpolator) {
        return new ScrollSegment(startX, startY, deltaX, deltaY, duration, interpolator);
    }

    /**
     * For example, with useEndX true, endX 500 and a current x of 320, startSegment scrolls by 180
     * whatever deltaX was passed.
     */
    public static ScrollSegment createSegmentWithBounds(int startX, int startY, int deltaX,
            int deltaY, int duration,
            int endX, int endY, boolean useEndX, boolean useEndY,
            TimeInterpolator interpolator) {
        return new ScrollSegment(startX, startY, deltaX, deltaY, duration, endX, endY,
                useEndX, useEndY, interpolator);
    }

    public SplineScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /**
     * Consumed in list order by advanceSegment, one entry per completed step.
     */
    private List<ScrollSegment> segments = new ArrayList<>();

    private void reset() {
        segments.clear();
        segmentIndex = -100;
    }

    /**
     * Runs on both normal end and cancel, since canceled is ignored; it snaps currX to finalX so
     * the next computeScrollOffset returns false.
     */
    private void onSpringEnd(DynamicAnimation animation, boolean canceled, float value,
            float velocity) {
        springAnimation = null;
        finished = true;
        currX = finalX;
    }

    /**
     * Returns true only when the incremented index names an existing segment, which it then starts
     * at once.
     */
    private boolean advanceSegment() {
        segmentIndex++;
        if (segmentIndex >= 0 && segmentIndex < segments.size()) {
            ScrollSegment segment = segments.get(segmentIndex);
            startSegment(segment);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void abortAnimation() {
        super.abortAnimation();
        // Cancelling fires the end listener, which sets currX to finalX and marks the scroller
        // finished.
        if (springAnimation != null && springAnimation.isRunning()) {
            springAnimation.cancel();
        }
    }

    /**
     * Returns true on the frame that finishes a scroll, so callers still apply the final position,
     * and false only on later calls.
     */
    public boolean computeScrollOffset() {
        if (finished) {
            return false;
        }
        // The spring updates currX on its own frames, so this just reports that it is still
        // running.
        if (mode == SPRING) {
            return true;
        }
        int currentTime = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
        if (currentTime < duration) {
            switch (mode) {
                case SCROLL_MODE:
                    // durationReciprocal is 1/duration; with 600 ms and 300 ms elapsed, the
                    // interpolator gets 0.5.
                    final float scale = interpolator.getInterpolation(currentTime * durationReciprocal);
                    currX = startX + Math.round(scale * deltaX);
                    currY = this.startY + Math.round(scale * deltaY);
                    break;

                case FLING_MODE:
                    // Interpolates linearly between neighbouring table entries; for t = 0.255,
                    // index is 25 and distanceCoef is entry 25 plus 0.005 times the slope to entry
                    // 26.
                    final float t = (float) currentTime / duration;
                    final int index = (int) (100.0f * t);
                    float distanceCoef = 1.f;
                    float velocityCoef;
                    if (index < 100) {
                        final float t_inf = index / 100.0f;
                        final float t_sup = (index + 1) / 100.0f;
                        final float d_inf = SPLINE_POSITION[index];
                        final float d_sup = SPLINE_POSITION[index + 1];
                        velocityCoef = (d_sup - d_inf) / (t_sup - t_inf);
                        distanceCoef = d_inf + (t - t_inf) * velocityCoef;
                    } else {
                        velocityCoef = 0.f;
                    }

                    // Turns the table slope into pixels per second by scaling by distance and
                    // converting from milliseconds.
                    currVelocity = velocityCoef * distance / duration * 1000.0f;

                    int newX = startX + Math.round(distanceCoef * (finalX - startX));
                    newX = Math.min(newX, maxX);
                    currX = (newX > minX) ? newX : minX;
                    int newY = startY + Math.round(distanceCoef * (finalY - startY));
                    // Pin to minY <= newY <= maxY
                    newY = Math.min(newY, maxY);
                    newY = Math.max(newY, minY);
                    currY = newY;
                    // Both clamped coordinates must reach their targets before the duration
                    // expires for the fling to advance early.
                    if (currX == finalX && newY == finalY) {
                        if (advanceSegment()) {
                            if (callback != null) {
                                callback.doNextScroll();
                            }

                        } else {
                            reset();
                            finished = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            if (advanceSegment()) {
                if (callback != null) {
                    callback.doNextScroll();
                }

            } else {
                // Snaps to the exact target, because the last interpolated frame can stop short of
                // it.
                currX = finalX;
                currY = finalY;
                reset();
                finished = true;
            }
        }
        return true;
    }

    /**
     * Has a lasting effect only until the next startScroll or startSpring, which both overwrite
     * duration.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The cancel must come first, because its end listener sets finished to true, and the
        // lines below then set it back to false.
        if (springAnimation != null) {
            springAnimation.cancel();
        }
        mode = SCROLL_MODE;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        this.finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // With a duration of 0 this becomes infinite, but the elapsed-time check fails first, so
        // the scroll ends on the first poll.
        durationReciprocal = 1.0f / this.duration;
    }

    /**
     * The segment's start x is replaced by the callback's current x when a callback is set; y
     * always comes from the segment, and a y end target is measured from segment.startY.
     */
    public void startSegment(ScrollSegment segment) {
        int startX = segment.startX;
        if (callback != null) {
            // 如果有更新后的callback
            startX = callback.getNowScrollX();
        }
        int deltaX = segment.deltaX;
        int deltaY = segment.deltaY;
        if (segment.useEndX) {
            deltaX = segment.endX - startX;
        }
        if (segment.useEndY) {
            deltaY = segment.endY - segment.startY;
        }
        startScroll(startX, segment.startY, deltaX, deltaY, segment.segmentDuration);
    }

    /**
     * Only x is animated; currY stays at startY while the spring runs, and the settle time comes
     * from stiffness 250 and damping ratio 0.95 rather than from duration.
     */
    public void startSpring(int startX, int startY, int dx, int dy, int duration,
            float startVelocity) {
        if (springAnimation != null) {
            springAnimation.cancel();
        }
        mode = SPRING;
        finished = false;

        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        this.finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // Guards against a zero duration, which would otherwise give an infinite reciprocal.
        durationReciprocal = this.duration > 0 ? 1.0f / this.duration : 1.0f;
        // The spring reads its start value through springProperty, so currX must hold startX
        // before the animation is created.
        currX = startX;
        currY = startY;
        springAnimation = new SpringAnimation(this, springProperty);

        springAnimation.setSpring(new SpringForce(finalX)
                .setStiffness(250.0f)
                .setDampingRatio(0.95f));
        springAnimation.setStartVelocity(startVelocity);
        springAnimation.animateToFinalPosition(finalX);
        // Routes the spring's end, normal or cancelled, to onSpringEnd.
        springAnimation.addEndListener(this::onSpringEnd);
    }
}
