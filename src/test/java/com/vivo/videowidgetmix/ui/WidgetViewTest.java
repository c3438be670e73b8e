/*
 * Places the widget through Robolectric's AppWidgetManager, shows it in a launcher window and
 * drives it as the engine and the launcher would. The engine side pushes card lists; the launcher
 * side sends clicks, focus commands, drags, mouse-wheel scrolls and active changes. Every step is
 * followed by drain, which runs the reporting executor and the main looper, because results arrive
 * as broadcasts, started activities and provider rows written off the main thread. later advances
 * the fake clock for delayed work, while Thread.sleep waits out the real-time click guard.
 * teardown detaches the widget and resets the engine so the next test starts cold.
 */
package com.vivo.videowidgetmix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.common.HeavyWorkExecutor;
import app.videowidget.WidgetUris;
import app.widget.VideoWidgetUpdater;

import com.vivo.videowidgetmix.AppStart;
import com.vivo.videowidgetmix.EngineReset;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.data.CardItemBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import partner.PartnerVideoPathway;

/**
 * The widget on the home screen (Robolectric's AppWidgetManager, its view shown in a launcher
 * window): cards per partner app with their covers and the empty state, card clicks, keep-alive,
 * the refresh icon and paging reports.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WidgetViewTest {
    private Application app;
    private int widgetId;
    private DragLayerForWidget widget;
    private WorkSpace workSpace;

    @Before
    public void placeWidget() throws Exception {
        // Order matters: the phone and app must exist before a widget id is placed, and show needs
        // that id; the drain lets start-up reporting finish.
        AppStart.setUpPhone();
        app = AppStart.startApp();
        widgetId = AppStart.placeWidget();
        widget = HomeScreen.show(widgetId);
        workSpace = widget.findViewById(R.id.workspace_id);
        drain();
    }

    @After
    public void removeWidget() throws Exception {
        // One test detaches the widget itself, so removal here is conditional.
        if (widget.getParent() != null) {
            ((ViewGroup) widget.getParent()).removeView(widget);
        }
        drain();
        EngineReset.reset();
    }

    /** Lets the reporting thread and then the main looper run what they have. */
    private void drain() throws InterruptedException {
        // Two rounds cover work that the executor hands to the main thread and that then posts
        // back once more; the latch counts down only when the executor reaches it.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            HeavyWorkExecutor.getInstance().post(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void later(long millis) throws InterruptedException {
        // Advances the fake clock so delayed main-thread work runs, then drains whatever that work
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        drain();
    }

    private static CardItemBean card(int cpId, int type, String title, String jump) {
        CardItemBean bean = new CardItemBean();
        bean.setCpId(cpId);
        bean.setItemType(type);
        bean.setVideoTitle(title);
        bean.setJumpParam(jump);
        return bean;
    }

    /** The engine's update of this widget: the apps in order, each with its cards. */
    private void show(Map<Integer, List<CardItemBean>> cards, boolean byManual, boolean byMystery)
            throws InterruptedException {
        // The key list keeps the map's insertion order, which is the app order when a
        // LinkedHashMap is passed; only this widget's id is targeted.
        VideoWidgetUpdater.getInstance(app).pushWidgetUpdate(new ArrayList<>(cards.keySet()),
                new HashMap<>(cards), new int[] {widgetId}, new HashMap<>(), byManual, byMystery);
        drain();
    }

    private Map<Integer, List<CardItemBean>> twoApps() {
        // Two apps: 10001 with cards of types 1 and 2, and 10002 with a single card of type 3.
        Map<Integer, List<CardItemBean>> cards = new LinkedHashMap<>();
        cards.put(10001, List.of(card(10001, 1, "Ann  Clip", "qqlive://play?vid=1"),
                card(10001, 2, "Bob  Show", "qqlive://play?vid=2")));
        cards.put(10002, List.of(card(10002, 3, "Cid  Film", "iqiyi://play?id=3")));
        return cards;
    }

    private List<Intent> sent(String action) {
        // Robolectric keeps every broadcast sent since the test began unless it is cleared, so
        // counts include earlier steps.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    private CardItemLayout shownCard() {
        // The adapter's primary item on the current page is the card in view.
        CpItemViewPager pager = workSpace.getPageAt(workSpace.getCurrentPage()).findViewById(R.id.cp_item_view_pager);
        return (CardItemLayout) ((CpItemAdapter) pager.getAdapter()).getPrimaryItem();
    }

    @Test
    public void partnerCardsShowOnePagePerAppAndNoDataTheEmptyState() throws Exception {
        // Before any data: one page of three cards with empty titles, and the refresh icon hidden.
        assertEquals(List.of(List.of("", "", "")), HomeScreen.pages(widget));
        assertEquals(View.GONE, widget.findViewById(R.id.refresh_icon).getVisibility());

        AppStart.serveUnifiedConfig(AppStart.whitelist());
        AppStart.installPartner("com.tencent.qqlive", new PartnerVideoPathway("com.tencent.qqlive", true, true, false,
                List.of(AppStart.card(10001, 2, "second"), AppStart.card(10001, 1, "first"))));
        AppStart.installPartner("com.qiyi.video", new PartnerVideoPathway("com.qiyi.video", true, true, false,
                List.of(AppStart.card(10002, 3, "third"))));
        // Page order follows this choice, 10002 first, not the install order; within a page the
        // cards show as first then second, although they were served second first.
        AppStart.chooseApps(10002, 10001);
        AppStart.waitFor("the data round", () -> HomeScreen.pages(widget).size() == 2);

        assertEquals(List.of(List.of("author  third"), List.of("author  first", "author  second")),
                HomeScreen.pages(widget));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.refresh_icon).getVisibility());
        // each card's cover comes from its URL, served here: the picture itself, in place of the grey
        AppStart.waitFor("the covers", () -> HomeScreen.covers(widget).get(0).get(0) != null);
        // The cover is the served picture at its served size.
        Bitmap cover = ((BitmapDrawable) HomeScreen.covers(widget).get(0).get(0)).getBitmap();
        assertEquals(AppStart.COVER_WIDTH, cover.getWidth());
        assertEquals(AppStart.COVER_HEIGHT, cover.getHeight());
    }

    @Test
    public void cardClickOpensTheDeepLinkOrTheBrowserAndReportsTheClick() throws Exception {
        show(twoApps(), false, false);
        // Installed after show, so the click finds the partner app present.
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.tencent.qqlive";
        shadowOf(app.getPackageManager()).installPackage(partner);

        shownCard().performClick();
        later(1000);

        Intent click = sent("com.vivo.videowidgetmix.CARD_CLICK").get(0);
        assertEquals(10001, click.getIntExtra("cp_id", 0));
        assertEquals("qqlive://play?vid=1", click.getStringExtra("jump_param"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("qqlive://play?vid=1", opened.getDataString());
        // No package is set, so any handler of the link may open it.
        assertNull(opened.getPackage());

        shadowOf(app.getPackageManager()).deletePackage("com.tencent.qqlive");
        // Waits 1200 ms of real time so the next click is not dropped as a repeat of the last one.
        Thread.sleep(1200);
        shownCard().performClick();
        later(1000);

        opened = shadowOf(app).getNextStartedActivity();
        // With the app gone, the same link goes to the browser package.
        assertEquals("com.vivo.browser", opened.getPackage());
        assertEquals("qqlive://play?vid=1", opened.getDataString());

        // a partner's state card has no link: its tap opens and reports nothing
        show(Map.of(10001, List.of(card(10001, -100, null, null))), false, false);
        Thread.sleep(1200);
        shownCard().performClick();
        later(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The count stays at the two earlier clicks.
        assertEquals(2, sent("com.vivo.videowidgetmix.CARD_CLICK").size());
    }

    @Test
    public void clicksWithin1200msCountOnce() throws Exception {
        show(twoApps(), false, false);

        // Two back-to-back clicks count once; the third, after 1200 ms, counts again, giving 2.
        shownCard().performClick();
        shownCard().performClick();
        Thread.sleep(1200);
        shownCard().performClick();
        drain();

        assertEquals(2, sent("com.vivo.videowidgetmix.CARD_CLICK").size());
    }

    @Test
    public void activeWidgetKeepsTheServiceBound() throws Exception {
        // Baseline count, including the keep-alive connection that show made bindable.
        int bound = shadowOf(app).getBoundServiceConnections().size();

        Bundle focus = new Bundle();
        focus.putBoolean("focus", false);
        // Command 4 with focus false unbinds one connection, focus true binds it again, and
        // detaching the widget unbinds it.
        widget.onCommandLauncherToWidget(4, focus);
        drain();
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());

        focus.putBoolean("focus", true);
        widget.onCommandLauncherToWidget(4, focus);
        drain();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());

        ((ViewGroup) widget.getParent()).removeView(widget);
        drain();
        assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void refreshIconSendsTheShownPageAndWaitsForTheAnswer() throws Exception {
        show(twoApps(), false, false);
        View refresh = widget.findViewById(R.id.refresh_icon);

        // The second click, made while a request is in flight, sends nothing.
        refresh.performClick();
        refresh.performClick();
        drain();

        List<Intent> clicks = sent("com.vivo.videowidgetmix.REFRESH_CLICK");
        assertEquals(1, clicks.size());
        // The extras name the card in view: item type 1 of app 10001.
        assertEquals(1, clicks.get(0).getIntExtra("refresh_click_current_itemtype", 0));
        assertEquals(10001, clicks.get(0).getIntExtra("refresh_click_current_cpid", 0));
        assertTrue(widget.getIsInRequest());

        // A manual update serves as the answer; after 1500 ms the request flag clears.
        show(twoApps(), true, false);
        later(1500);
        assertFalse(widget.getIsInRequest());
    }

    private void wheel(float vscroll) {
        // A mouse wheel event at (100, 90) carrying only AXIS_VSCROLL; a value of 1 moves back to
        // page 0.
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 100;
        coords.y = 90;
        coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll);
        workSpace.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0));
    }

    /** A drag across the workspace from one point to another, in four moves. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        workSpace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            // Point i − 1 of four, then its batched sample at point i; drag(100, 160, 100, 20)
            // moves y through 160, 125, 90, 55 and 20.
            MotionEvent move = MotionEvent.obtain(0, i * 10 - 5, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * (i - 1) / 4, fromY + (toY - fromY) * (i - 1) / 4, 0);
            move.addBatch(i * 10, fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 1, 1, 0);
            workSpace.dispatchTouchEvent(move);
        }
        workSpace.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Lets a page settle: the launcher draws the scroll frame by frame. */
    private void settle() throws InterruptedException {
        later(1000);
        // No frames are drawn, so computeScroll is called by hand once time has passed, letting
        // the scroller reach its end.
        workSpace.computeScroll();
        drain();
    }

    @Test
    public void pagingReportsExposureAndMoves() throws Exception {
        show(twoApps(), false, false);
        shadowOf(app).clearBroadcastIntents();

        // An upward drag toward the second app's page.
        drag(100, 160, 100, 20);
        // a tap while the page is still moving stops it there, and its release settles it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        workSpace.computeScroll();
        workSpace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 90, 0));
        workSpace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 90, 0));
        settle();
        assertEquals(1, workSpace.getCurrentPage());
        // The scroll offset equals one full page height, so page 1 is exactly in place.
        assertEquals(workSpace.getHeight(), workSpace.getScrollY());
        // The second app's page is reported on its first showing, and this drag-and-tap reports no
        // move.
        assertEquals(10002, sent("com.vivo.videowidgetmix.CARD_FIRST_EXPOSURE").get(0).getIntExtra("cp_id", 0));
        assertTrue(sent("com.vivo.videowidgetmix.CARD_MOVE").isEmpty());

        wheel(1f);
        settle();
        assertEquals(0, workSpace.getCurrentPage());
        // Returning with the wheel reports a single move, with slide "1".
        assertEquals(List.of("1"), sent("com.vivo.videowidgetmix.CARD_MOVE").stream()
                .map(intent -> intent.getStringExtra("slide")).collect(Collectors.toList()));

        shadowOf(app).clearBroadcastIntents();
        // A leftward drag on page 0 moves to that app's second card, reported with style 2 and
        // slide "0".
        drag(200, 90, 20, 90);
        drain();
        Intent exposure = sent("com.vivo.videowidgetmix.CARD_FIRST_EXPOSURE").get(0);
        assertEquals(2, exposure.getIntExtra("style", 0));
        assertEquals("0", sent("com.vivo.videowidgetmix.CARD_MOVE").get(0).getStringExtra("slide"));

        // the launcher hides the widget: the card on screen is recorded for the next start
        HomeScreen.setActive(widget, false);
        AppStart.settle();
        try (Cursor shown = app.getContentResolver().query(WidgetUris.SHOW_URI, new String[] {"cp_id", "item_type"},
                "widget_id = ?", new String[] {String.valueOf(widgetId)}, null)) {
            assertTrue(shown.moveToFirst());
            assertEquals(10001, shown.getInt(0));
            assertEquals(2, shown.getInt(1));
        }
    }

    @Test
    public void aHandOffCardOpensOnTheLinkedDevicesReply() throws Exception {
        Map<Integer, List<CardItemBean>> cards = new LinkedHashMap<>();
        // A card carrying the device id "pad-1", which the click broadcast must repeat.
        cards.put(10001, List.of(new CardItemBean(10001, 0, null, "https://video.example/pad", null, null,
                "Tencent Video", null, "qqlive://play?vid=1", null, -1, -1, 0, "pad-1")));
        show(cards, false, false);

        // the click asks the device; the pad is gone, so the engine's reply is empty and the card's
        // own link opens at once, before the countdown, and only once
        shownCard().performClick();
        // Polls until an activity has started, since the reply arrives asynchronously.
        AppStart.waitFor("the reply", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("pad-1", sent("com.vivo.videowidgetmix.CARD_CLICK").get(0).getStringExtra("device_id"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.vivo.browser", opened.getPackage());
        assertEquals("qqlive://play?vid=1", opened.getDataString());
        // After the countdown would have ended, no second activity opens.
        later(1000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
