/*
 * Checks that ImmNavigationBarView, built on a CommonWebView and placed under the status bar by
 * ImmStatusBarUtils, keeps its title and back icon colours in contrast with its background and
 * sets the window's light status bar flag to match. Alpha drives visibility: at 0 the bar is GONE
 * and the status bar gets back its original style.
 */
package com.vivo.ic.webview.immersive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.view.View;

import com.vivo.ic.webview.CommonWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The web library's immersive bar: its colours follow its background, with the status bar to match. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImmNavigationBarViewTest {
    private Activity activity;
    private ImmNavigationBarView bar;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bar = new ImmNavigationBarView(new CommonWebView(activity));
        ImmStatusBarUtils.addViewUnderStatusBar(activity, bar);
    }

    /**
     * Reads SYSTEM_UI_FLAG_LIGHT_STATUS_BAR from the decor view; this flag is what the bar
     * toggles.
     */
    private boolean lightStatusBarFlag() {
        return (activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    @Test
    public void textAndStatusBarFollowTheBackground() {
        bar.setImmAlpha(1F);
        bar.setImmTitleText("Episode 1");

        // A black background gives a white title and back icon and no light flag; a white
        // background gives a black title and sets the flag.
        bar.setImmColor(Color.BLACK);
        assertEquals(Color.WHITE, bar.getImmTitleColor());
        assertEquals(Color.WHITE, bar.getImmBackIconColor());
        assertFalse(lightStatusBarFlag());

        bar.setImmColor(Color.WHITE);
        assertEquals(Color.BLACK, bar.getImmTitleColor());
        assertTrue(lightStatusBarFlag());
    }

    @Test
    public void followingColoursAreTakenFromTheBackgroundNotTheSentinel() {
        bar.setImmColor(Color.BLACK);
        bar.setImmTitleColor(Color.RED);
        assertEquals(Color.RED, bar.getImmTitleColor());

        // -1 hands the colour back to the background, so on black both the title and the back icon
        // read white again after the explicit red.
        bar.setImmTitleColor(-1);
        bar.setImmBackIconColor(-1);
        assertEquals(Color.WHITE, bar.getImmTitleColor());
        assertEquals(Color.WHITE, bar.getImmBackIconColor());
    }

    @Test
    public void hiddenBarRestoresTheStatusBarAndBackFinishesAtTheFirstPage() {
        bar.setImmAlpha(1F);
        bar.setImmColor(Color.WHITE);
        assertTrue(lightStatusBarFlag());
        // Alpha 0 makes the bar GONE and restores the status bar style the window started with.
        bar.setImmAlpha(0F);
        assertEquals(View.GONE, bar.getVisibility());
        // the window was started without the light flag
        assertFalse(lightStatusBarFlag());
        assertEquals(0F, bar.getImmAlpha(), 0F);
        // a hidden bar's new colour leaves the restored style alone
        bar.setImmColor(Color.WHITE);
        assertFalse(lightStatusBarFlag());

        bar.setImmAlpha(1F);
        ((View) bar.mBackIconView).performClick();
        assertTrue(activity.isFinishing());
    }
}
