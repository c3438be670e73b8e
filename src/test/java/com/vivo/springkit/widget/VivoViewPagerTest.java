/*
 * Drives a spring-overscroll pager under Robolectric with synthetic touches and then moves the
 * main looper's clock forward to let the spring-back run. show builds the pager as an anonymous
 * subclass that records every setTranslationX value into shifts, so a test can check the path of
 * the spring-back as well as where it ends. drag sends single-pointer events at y 100, and idle
 * runs the looper's due work. A test calls show, then DOWN, any MOVEs and UP, then idle before
 * checking the results.
 */
package com.vivo.springkit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The spring-overscroll pager: a page pulled past its edge springs back when let go. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VivoViewPagerTest {

    /**
     * Three plain View pages, so pages 0 and 2 sit at the edges and page 1 has a neighbour on each
     * side. instantiateItem returns the view itself as the page key, which is why isViewFromObject
     * can compare by identity.
     */
    private static class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = new View(container.getContext());
            // The page must be added to the container here, because the pager lays out only the
            // children its adapter has added.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own activity
     * and its own empty shifts list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every translationX the pager is given, in call order, including any set while a finger is
     * down.
     */
    private final List<Float> shifts = new ArrayList<>();

    private VivoViewPager show(int page) {
        VivoViewPager pager = new VivoViewPager(activity) {
            @Override
            public void setTranslationX(float translationX) {
                shifts.add(translationX);
                super.setTranslationX(translationX);
            }
        };
        pager.setAdapter(new Pages());
        // false jumps straight to the page without a scroll animation.
        pager.setCurrentItem(page, false);
        activity.setContentView(pager);
        // Runs the layout passes that setContentView queued, so getLeft and the child views are
        // ready before the first touch.
        idle(0);
        return pager;
    }

    private static void idle(long millis) {
        // idleFor moves the paused main looper's clock on by millis and runs everything that falls
        // due; with 0 it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void drag(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // downTime and eventTime are both the current uptime; the event comes from a pool, so it
        // is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void firstPagePulledRightSpringsBack() {
        VivoViewPager pager = show(0);
        drag(pager, MotionEvent.ACTION_DOWN, 20);
        // Four moves: 60, 100, 140 and 180. The loop stops before 220, so 200 is reached only by
        // the UP.
        for (int x = 60; x <= 200; x += 40) {
            drag(pager, MotionEvent.ACTION_MOVE, x);
        }
        int pulled = pager.getLeft();
        assertTrue(pulled > 0);

        drag(pager, MotionEvent.ACTION_UP, 200);
        // Straight after the release, before any time passes, the pull has left the layout
        // position, and the spring carries on through translationX instead.
        assertEquals(0, pager.getLeft());
        // 1500 ms of simulated time is taken as long enough for the spring to settle.
        idle(1500);
        // The page moved back through the positions between, and came to rest at its place.
        assertTrue(shifts.stream().anyMatch(x -> x > 0 && x < pulled));
        assertEquals(0f, pager.getTranslationX(), 0f);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void pullFollowsTheFingerAndSpringsBackFromThePull() {
        VivoViewPager pager = show(0);
        ((ViewGroup.MarginLayoutParams) pager.getLayoutParams()).leftMargin = 60;
        pager.requestLayout();
        idle(0);
        // The finger moves over the parent, as on screen, while the pager moves under it.
        View parent = (View) pager.getParent();
        // The DOWN at x 100 falls inside the pager, which begins at 60.
        drag(parent, MotionEvent.ACTION_DOWN, 100);
        List<Integer> pulls = new ArrayList<>();
        // Six moves, 60 px apart, ending at 460. The first pull equals the finger's 60 px travel,
        // and after that the steps are 24, 20, 17, 15 and 14.
        for (int x = 160; x <= 460; x += 60) {
            drag(parent, MotionEvent.ACTION_MOVE, x);
            pulls.add(pager.getLeft() - 60);
        }
        // Each step goes on by less, as the damping gives at this screen's pull distance (160 px).
        assertEquals(List.of(60, 84, 104, 121, 136, 150), pulls);
        // The UP is at the last move's x, so it adds no pull of its own.
        drag(parent, MotionEvent.ACTION_UP, 460);
        idle(1500);
        // Let go, the page springs back from where the pull left it, not from its place plus that.
        assertEquals(150f, shifts.get(0), 0f);
        assertEquals(0f, pager.getTranslationX(), 0f);
    }

    @Test
    public void aTapReachesTheClickablePage() {
        VivoViewPager pager = show(0);
        List<View> clicked = new ArrayList<>();
        // A listener on every child: only the page under the finger should be clicked, so the
        // count must be exactly one.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).setOnClickListener(clicked::add);
        }
        drag(pager, MotionEvent.ACTION_DOWN, 20);
        drag(pager, MotionEvent.ACTION_UP, 20);
        // View posts its click after the UP, so the looper has to run before the count is checked.
        idle(100);
        assertEquals(1, clicked.size());
    }

    @Test
    public void middlePageIsNotPulled() {
        VivoViewPager pager = show(1);
        drag(pager, MotionEvent.ACTION_DOWN, 20);
        drag(pager, MotionEvent.ACTION_MOVE, 120);
        // A pull on a page with a neighbour on each side leaves the pager's left where it was.
        assertEquals(0, pager.getLeft());
        drag(pager, MotionEvent.ACTION_UP, 120);
        idle(100);
        // The pager is never given any translationX, not even on release.
        assertEquals(List.of(), shifts);
    }
}
