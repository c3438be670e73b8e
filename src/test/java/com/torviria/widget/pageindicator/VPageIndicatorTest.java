/*
 * Renders VPageIndicator in a real Activity with native graphics and reads pixels back to check
 * its dots. show lays the indicator out below any given views and idles the main looper so layout
 * is done before sizes are read. draw and dotAlphas turn the drawn bitmap into one alpha per dot.
 * One test drives the indicator by hand through its change listener. The others bind it by
 * attribute to a four-page ViewPager2 and check long-press scrubbing, which the last test turns
 * off through the OS version property.
 */
package com.torviria.widget.pageindicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The page dots, driven by hand as the settings screen does, and bound to a pager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VPageIndicatorTest {

    /**
     * Each test instance gets its own set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private VPageIndicator show(AttributeSet attrs, View... before) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Views given as before get 300×200 each and sit above the indicator, so touch coordinates
        // must be local to the indicator.
        for (View view : before) {
            root.addView(view, new LinearLayout.LayoutParams(300, 200));
        }
        VPageIndicator indicator = new VPageIndicator(activity, attrs);
        root.addView(indicator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // Idling runs the pending layout so getWidth and getHeight are set when the caller draws.
        shadowOf(Looper.getMainLooper()).idle();
        return indicator;
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's laid-out size, so the view must have been measured first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The alpha at the centre of each dot, found as runs of painted pixels across the middle row. */
    private static List<Integer> dotAlphas(View view) {
        Bitmap bitmap = draw(view);
        int y = bitmap.getHeight() / 2;
        List<Integer> alphas = new ArrayList<>();
        int start = -1;
        // The loop runs one step past the last column, where x == width counts as unpainted, so a
        // dot touching the right edge still closes its run.
        for (int x = 0; x <= bitmap.getWidth(); x++) {
            boolean painted = x < bitmap.getWidth() && Color.alpha(bitmap.getPixel(x, y)) > 0;
            if (painted && start < 0) {
                start = x;
            } else if (!painted && start >= 0) {
                // The run's middle pixel is read. For example, painted pixels 10 to 19 (first
                // unpainted x = 20) give (10 + 20 - 1) / 2 = 14.
                alphas.add(Color.alpha(bitmap.getPixel((start + x - 1) / 2, y)));
                start = -1;
            }
        }
        return alphas;
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // downTime equals eventTime and metaState is 0, so each event is a plain gesture step at
        // the current time.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void dotsFollowTheSettingsScreensCalls() {
        VPageIndicator indicator = show(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.indicatorAnimationType, "fade").build());
        indicator.setCount(5);
        shadowOf(Looper.getMainLooper()).idle();

        List<Integer> rest = dotAlphas(indicator);
        assertEquals(5, rest.size());
        // At rest, the selected first dot is drawn stronger than the next.
        assertTrue(rest.get(0) > rest.get(1));
        // The row of dots sits in the middle of its view.
        Bitmap row = draw(indicator);
        int y = row.getHeight() / 2;
        // The scan moves inward from both edges to the first painted pixel. Equal margins on each
        // side mean the row is centred.
        int first = 0;
        int last = row.getWidth() - 1;
        while (Color.alpha(row.getPixel(first, y)) == 0) {
            first++;
        }
        while (Color.alpha(row.getPixel(last, y)) == 0) {
            last--;
        }
        assertEquals(first, row.getWidth() - 1 - last);

        // Half way from page 0 to page 1 both dots are about as strong.
        indicator.manualGetChangeListener().b(true);
        indicator.manualGetChangeListener().a(0, 0.5f);
        List<Integer> moving = dotAlphas(indicator);
        // A tolerance of 2 alpha levels allows for rounding when the two dots cross.
        assertTrue(Math.abs(moving.get(0) - moving.get(1)) <= 2);
        assertTrue(moving.get(0) < rest.get(0) && moving.get(1) > rest.get(1));

        indicator.manualGetChangeListener().b(false);
        // The selection and page change are applied, then a second of looper time lets the fade
        // finish.
        indicator.setSelection(2);
        indicator.manualGetChangeListener().onPageSelected(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<Integer> selected = dotAlphas(indicator);
        assertEquals(2, indicator.getSelectedPosition());
        // After the move, dot 2 has the selected alpha and dot 0 the resting alpha of an
        // unselected dot.
        assertEquals(rest.get(0), selected.get(2));
        assertEquals(rest.get(1), selected.get(0));
        // The description counts pages from one, so position 2 of 5 reads "Page 3 of 5".
        assertEquals("Page 3 of 5", indicator.createAccessibilityNodeInfo().getContentDescription().toString());
    }

    /**
     * Four empty full-size pages; the indicator reads its count of 4 from this adapter.
     */
    private static class Pages extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View page = new View(parent.getContext());
            page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(page) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    private ViewPager2 pager() {
        ViewPager2 pager = new ViewPager2(activity);
        // The id matches the "@android:id/list" reference in the attribute set that binds the
        // indicator.
        pager.setId(android.R.id.list);
        pager.setAdapter(new Pages());
        return pager;
    }

    private AttributeSet boundTo(ViewPager2 pager) {
        // Binds the indicator to the pager by id and sets the background colour drawn during a
        // long press.
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.indicatorViewPager2, "@android:id/list")
                .addAttribute(R.attr.customLongClickBgColor, "@android:color/holo_red_dark")
                .build();
    }

    @Test
    public void longPressShowsTheBackgroundAndScrubsTheBoundPager() {
        ViewPager2 pager = pager();
        // The pager is passed as a before view, so it sits in the same layout as the indicator.
        VPageIndicator indicator = show(boundTo(pager), pager);
        assertEquals(4, indicator.getCount());
        // The dots sit below the pager, away from the window's origin.
        float y = indicator.getHeight() / 2f;
        indicator.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, y));
        // Advancing past the long-press timeout, plus a margin, lets the held ACTION_DOWN become a
        // long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));

        // A pixel near the top centre shows the long-press background.
        int background = draw(indicator).getPixel(indicator.getWidth() / 2, 1);
        assertEquals(activity.getColor(android.R.color.holo_red_dark), background);

        // pitch is the distance between dot centres: spacing plus one diameter. Moving from x = 10
        // by 2 × pitch + 1 lands on dot 2, and the bound pager follows.
        int pitch = indicator.getIndicatorSpacing() + indicator.getRadius() * 2;
        indicator.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10 + 2 * pitch + 1, y));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, indicator.getSelectedPosition());
    }

    @Test
    public void noLongPressBeforeRom14() {
        // With the version property at 13.0, the same gesture is not treated as a long press.
        ShadowSystemProperties.override("ro.vivo.os.version", "13.0");
        ViewPager2 pager = pager();
        VPageIndicator indicator = show(boundTo(pager), pager);
        float y = indicator.getHeight() / 2f;
        indicator.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, y));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
        indicator.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, y));
        shadowOf(Looper.getMainLooper()).idle();
        // The indicator is not long-clickable and the move leaves the pager on page 0.
        assertFalse(indicator.isLongClickable());
        assertEquals(0, pager.getCurrentItem());
    }
}
