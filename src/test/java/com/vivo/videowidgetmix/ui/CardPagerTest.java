/*
 * Builds an RtlViewPager whose pages are text views, lays it out at 300 by 200 pixels and feeds it
 * synthetic swipes. It then checks which page each swipe selects and the translation and scale
 * left after a pull past the last page. Two further tests check the number of dots
 * RoundPageIndicator creates for one page and for none.
 */
package com.vivo.videowidgetmix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vivo.videowidgetmix.ui.pager.RtlViewPager;
import com.vivo.videowidgetmix.ui.viewpager.PagerAdapter;
import com.vivo.videowidgetmix.ui.viewpager.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The card pager's rules: a swipe selects the next card, a pull past the last card overscrolls. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardPagerTest {

    /**
     * Positions passed to onPageSelected, in order; JUnit creates a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<Integer> selected = new ArrayList<>();

    private RtlViewPager pager(int pages) {
        RtlViewPager pager = new RtlViewPager(RuntimeEnvironment.getApplication());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText("card " + position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return -2;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Measures and lays out at a fixed size; without this the pager has no width, and a swipe
        // cannot be turned into a page distance.
        pager.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 300, 200);
        return pager;
    }

    /** A leftward swipe from x = 250 to 50, each move carrying the previous point as history. */
    private static void swipeLeft(View view) {
        // Swipe trace: x goes 250, 200, 150, 100, 50. Each move's first sample is the previous
        // point at t − 5 and its batched sample is the new point at t, so every event carries two
        // points for the velocity estimate.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 100, 0));
        float x = 250;
        for (int t = 10; t <= 40; t += 10) {
            MotionEvent move = MotionEvent.obtain(0, t - 5, MotionEvent.ACTION_MOVE, x, 100, 0);
            x -= 50;
            move.addBatch(t, x, 100, 1, 1, 0);
            view.dispatchTouchEvent(move);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    @Test
    public void swipeSelectsTheNextCard() {
        RtlViewPager pager = pager(3);
        assertEquals("card 0", ((TextView) pager.getChildAt(0)).getText());

        swipeLeft(pager);

        assertEquals(List.of(1), selected);
        assertEquals(1, pager.getCurrentItem());
        // A normal page change leaves no translation behind.
        assertEquals(0f, pager.getTranslationX(), 0f);
    }

    @Test
    public void pullPastTheLastCardOverscrolls() {
        RtlViewPager pager = pager(2);
        // Jumps without animation to the last of two pages, so the swipe has no next page to
        // reach.
        pager.setCurrentItem(1, false);

        swipeLeft(pager);

        assertEquals(1, pager.getCurrentItem());
        // The page stays put, and the drag shows only as a negative translation and a scale below
        // 1.
        assertTrue(pager.getTranslationX() < 0);
        assertTrue(pager.getScaleX() < 1f);
    }

    @Test
    public void aLoneDotIsAddedOnce() {
        RoundPageIndicator dots = new RoundPageIndicator(RuntimeEnvironment.getApplication(), null);
        // The same single-page call made twice still leaves one dot.
        dots.setRoundIndicator(1, 0, true);
        dots.setRoundIndicator(1, 0, true);
        assertEquals(1, dots.getChildCount());
    }

    @Test
    public void noPagesBeforeAnyPageIsSetShowNoDots() {
        RoundPageIndicator dots = new RoundPageIndicator(RuntimeEnvironment.getApplication(), null);
        // Zero pages give no dots.
        dots.setRoundIndicator(0, 0, true);
        assertEquals(0, dots.getChildCount());
    }
}
