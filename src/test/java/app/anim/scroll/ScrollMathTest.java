/*
 * Robolectric tests of the scrolling and spring classes. Each test builds a fresh scroller,
 * interpolator or config. It then moves the main looper's clock on in frame-sized steps through
 * frame. Last, it checks positions, durations and end states against worked values. The tests
 * share only the application context.
 */
package app.anim.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Paint;
import android.os.Looper;

import app.anim.ViscousInterpolator;
import app.paint.CompatPaint;
import app.spring.SpringConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Scroll and spring maths: scrollers, fling decay and springs, driven frame by frame on the main looper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScrollMathTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * idleFor moves the paused main looper's clock on and runs whatever has come due, which is how
     * frames advance here; 16 ms is about one frame at 60 Hz.
     */
    private static void frame(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splineScrollerRunsItsSegmentsToTheLastEnd() {
        SplineScroller scroller = new SplineScroller(context, Interpolators.easeOutCubic);
        scroller.startSegment(SplineScroller.createSegment(0, 0, 100, 0, 200, null));
        frame(100);
        assertTrue(scroller.computeScrollOffset());
        // 88 is an ease-out cubic at half of a 200 ms run: 1 - 0.5^3 = 0.875, and 0.875 of 100 is
        // 87.5, rounded up.
        assertEquals(88, scroller.getCurrX());
        frame(200);
        assertTrue(scroller.computeScrollOffset());
        assertEquals(100, scroller.getCurrX());
        assertTrue(scroller.isFinished());
        // A finished scroller answers false, so a draw loop that asks it for frames comes to an
        // end.
        assertFalse(scroller.computeScrollOffset());
    }

    @Test
    public void flingComesToRestInsideItsBounds() {
        OverScroller scroller = new OverScroller(context);
        scroller.startFling(0, 0, 0, 4000, 0, 0, 0, 100000);
        int end = scroller.getFinalY();
        assertTrue(end > 0 && scroller.getDuration() > 0);
        int last = 0;
        // Each frame's position must be at least the one before, so the fling never turns back;
        // once it stops it must sit exactly on the final Y it predicted at the start.
        while (scroller.computeScrollOffset()) {
            assertTrue(scroller.getCurrY() >= last);
            last = scroller.getCurrY();
            frame(16);
        }
        assertEquals(end, scroller.getCurrY());

        // The same velocity with an upper bound of 300 must end exactly on that bound.
        scroller.startFling(0, 0, 0, 4000, 0, 0, 0, 300);
        assertEquals(300, scroller.getFinalY());
    }

    @Test
    public void springSettlesAtItsEnd() {
        OverScroller scroller = new OverScroller(context);
        scroller.startSpringScroll(0, 0, 0, 400, 300, 2000f);
        // 300 frames of 16 ms cap the wait at 4.8 s, so a spring that never settles fails the
        // assertion rather than looping forever.
        for (int i = 0; i < 300 && !scroller.isFinished(); i++) {
            frame(16);
        }
        assertTrue(scroller.isFinished());
        assertEquals(400, scroller.getCurrY());
    }

    @Test
    public void aSpringRestartedBeforeItsEndIsStillDrawn() {
        OverScroller scroller = new OverScroller(context);
        scroller.startSpringScroll(0, 0, 0, 400, 300, 2000f);
        // The second start replaces the first before any frame has run, with zero velocity toward
        // 800.
        scroller.startSpringScroll(0, 0, 0, 800, 300, 0f);
        // Read straight after the restart, the offset must still report something to draw, or a
        // view would skip the restarted spring.
        boolean drawn = scroller.computeScrollOffset();
        frame(1000);
        assertTrue(drawn);
        assertEquals(800, scroller.getCurrY());
    }

    @Test
    public void viscousSpringSettlesAtItsEnd() {
        ViscousInterpolator interpolator = new ViscousInterpolator(600, 0, 176, 26);
        int[] ended = {0};
        interpolator.setEndListener(() -> ended[0]++);
        assertEquals(0f, interpolator.getInterpolation(0f), 1e-3f);
        assertTrue(interpolator.getInterpolation(0.3f) > 0.5f);
        // The spring is at rest shortly before the end of its range.
        assertEquals(1f, interpolator.getInterpolation(0.99f), 1e-3f);
        // By this point the end listener has fired exactly once.
        assertEquals(1, ended[0]);
        assertEquals(1f, interpolator.getInterpolation(1f), 0f);
        // Mode 1 changes the curve: it still ends at 1, but it starts slower, below half at 0.1 of
        // the range.
        interpolator.setMode(1);
        assertEquals(1f, interpolator.getInterpolation(1f), 1e-4f);
        assertTrue(interpolator.getInterpolation(0.1f) < 0.5f);
        // A spring over no distance is at its end at once.
        assertEquals(1f, new ViscousInterpolator(0, 0, 176, 26).getInterpolation(0.5f), 0f);
    }

    @Test
    public void flingDecayStopsAtItsDistance() {
        FlingDecay decay = new FlingDecay();
        decay.configure(0, -1000, 10, 2.2f);
        // 2093 matches ln(1000 / 10) / 2.2 ≈ 2.093 s, the time an exponential decay at rate 2.2
        // takes to fall from 1000 to 10.
        assertEquals(2093f, decay.getDuration(), 1f);
        // The expected distance, -1000 / 2.2 × 0.99 ≈ -450, is that decay summed until the speed
        // is 1% of its start.
        float distance = decay.getDistance();
        // Past the duration the velocity is below the minimum: the position barely moves.
        assertEquals(-1000 / 2.2f * 0.99f, distance, 1f);
        assertEquals(distance, decay.getPositionAt(5f), 5f);
    }

    @Test
    public void stiffnessAndDampingKeepTheirPlaces() {
        SpringConfig config = SpringConfig.fromStiffnessAndDamping(400, 0.5);
        assertEquals(400, config.stiffness, 0);
        assertEquals(0.5, config.damping, 0);
        assertEquals(0.5, config.dampingRatio, 1e-9);
        assertEquals(400, config.tension, 1e-9);
        // Friction 20 is 2 × 0.5 × √400, the damping ratio times twice the root of the stiffness,
        // while tension equals the stiffness.
        assertEquals(20, config.friction, 1e-9);
    }

    @Test
    public void compatPaintClampsAlpha() {
        Paint paint = new CompatPaint(Paint.ANTI_ALIAS_FLAG);
        // 300 lies above alpha's 0 to 255 range and -5 lies below it, and each is clamped to the
        // nearer end.
        paint.setAlpha(300);
        assertEquals(255, paint.getAlpha());
        paint.setAlpha(-5);
        assertEquals(0, paint.getAlpha());
    }
}
