/*
 * Exercises the settings screen opened from the launcher shortcut. Each test starts the app with
 * the permission statement agreed; phoneWith installs three of the four partners with one card
 * each and chooses the favourites; then the screen is opened through SettingsScreen and its rows
 * are read as text. Touch drags, button clicks and pausing the activity drive the changes, which
 * are checked in the order sent to the widget, the engine's sort list, started intents, shared
 * preferences or logged lines. SettingsScreen.drain runs after each test so background work does
 * not leak into the next one.
 */
package com.vivo.videowidgetmix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.common.WidgetPrefs;

import com.vivo.upgradelibrary.UpgrageModleHelper;
import com.vivo.videowidgetmix.AppStart;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.VideoWidgetModel;
import com.vivo.videowidgetmix.adapter.WidgetAppEditAdapter;
import com.vivo.videowidgetmix.data.OtherAppItemBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import partner.PartnerVideoPathway;

/** The settings screen, opened from the launcher shortcut, and the rules of its app list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VideoWidgetManageActivityTest {
    /**
     * Each use copies this intent before adding extras, so the shared instance is never changed.
     */
    private static final Intent SHORTCUT = new Intent(SettingsScreen.SHORTCUT_ACTION);

    private android.app.Application app;

    @Before
    public void setUp() throws Exception {
        AppStart.setUpPhone();
        app = AppStart.startApp();
        // Set before any screen opens, for every test in this class.
        WidgetPrefs.setPermissionStatementAgreed(app);
    }

    /** No work of this test's app may run on into the next test's. */
    @After
    public void settle() throws Exception {
        // Lets pending background tasks finish and runs what they post to the main thread.
        SettingsScreen.drain();
    }

    /** Three of the four partner apps installed, one card each, and these chosen for the widget. */
    private void phoneWith(Integer... favourites) throws Exception {
        // Only the first three rows of AppStart.PARTNERS are installed; the fourth stays
        // uninstalled, which is what puts a row under "Not installed".
        for (int i = 0; i < 3; i++) {
            int cpId = (int) AppStart.PARTNERS[i][0];
            String pkg = (String) AppStart.PARTNERS[i][1];
            AppStart.installPartner(pkg, new PartnerVideoPathway(pkg, true, true, false,
                    List.of(AppStart.card(cpId, 1, "first"))));
        }
        // With no arguments the widget gets no favourites.
        AppStart.chooseApps(favourites);
        SettingsScreen.drain();
    }

    /**
     * The order the widget manager holds, read straight from the model rather than from what was
     * sent to a widget.
     */
    private static List<Integer> engineOrder(Context context) {
        return VideoWidgetModel.getInstance(context).getWidgetManager().getSortList();
    }

    /**
     * Simulates a finger drag on a row's handle: ACTION_DOWN at the handle's centre, ten
     * ACTION_MOVE steps each advancing distance/10 with 20 ms of main-looper time between them,
     * then ACTION_UP at the full distance; e.g. a distance of 150 moves through y+15, y+30 …
     * y+150. The final second of idle lets the drop animation settle.
     */
    private static void dragDown(RecyclerView list, int position, int distance) {
        View handle = list.getLayoutManager().findViewByPosition(position).findViewById(R.id.drag_handle);
        int[] listAt = new int[2];
        int[] handleAt = new int[2];
        list.getLocationInWindow(listAt);
        handle.getLocationInWindow(handleAt);
        // Window positions are subtracted because the list's dispatchTouchEvent takes coordinates
        // relative to the list itself.
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f;
        float y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + distance * step / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + distance, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listsTheAppsAndHandsTheNewOrderToTheWidget() throws Exception {
        int widgetId = AppStart.placeWidget();
        phoneWith(10002, 10001);
        // The order sent to the widget follows the order the apps were chosen in, 10002 then
        // 10001.
        AppStart.waitFor("the data round", () -> Arrays.asList(10002, 10001).equals(AppStart.orderSentTo(widgetId)));
        ActivityController<VideoWidgetManageActivity> controller = SettingsScreen.open(app,
                new Intent(SHORTCUT).putExtra("setting_viewpage_position_extra", 2));
        VideoWidgetManageActivity screen = controller.get();
        // The position extra given in the shortcut intent decides the pager's page, checked here
        // modulo 5.
        assertEquals(2, ((ViewPager2) screen.findViewById(R.id.features_view_pager2)).getCurrentItem() % 5);
        // Favourites come first in chosen order with drag handles, the third installed app sits
        // under "More apps" with an add button, the uninstalled fourth has an install button, then
        // come the switch row and the update entry.
        assertEquals(Arrays.asList("[-] iQIYI [=]", "[-] Tencent Video [=]", "# More apps", "[+] Youku",
                "# Not installed", "i Video [Install]", "Blind box (off)", "Version update 1.0.0"),
                SettingsScreen.rows(screen));

        RecyclerView list = screen.findViewById(R.id.app_list_widget);
        // One and a half row heights carries the first row past the second, so the two swap.
        dragDown(list, 0, list.getLayoutManager().findViewByPosition(0).getHeight() * 3 / 2);
        // The new order only reaches the widget after the pause, which the wait below confirms.
        controller.pause();
        AppStart.waitFor("the new order", () -> Arrays.asList(10001, 10002).equals(AppStart.orderSentTo(widgetId)));

        // Position 5 is the uninstalled app's row; its button starts the store's details page for
        // that package.
        list.getLayoutManager().findViewByPosition(5).findViewById(R.id.anim_button).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bbk.appstore", store.getPackage());
        assertEquals("market://details?id=com.android.VideoPlayer", store.getDataString());
    }

    @Test
    public void favouritesStopAtFour() {
        WidgetAppEditAdapter adapter = new WidgetAppEditAdapter(app);
        List<OtherAppItemBean> favourites = new ArrayList<>();
        for (int cpId = 10001; cpId <= 10004; cpId++) {
            favourites.add(new OtherAppItemBean(cpId, "app" + cpId, null, null, cpId - 10001, true, true));
        }
        OtherAppItemBean fifth = new OtherAppItemBean(10005, "app10005", null, null, -1, true, true);
        adapter.setItems(favourites, new ArrayList<>(Arrays.asList(fifth)), new ArrayList<>());

        // A fifth toggle is refused: the count stays at four and the app stays among the others.
        adapter.onItemToggled(5, fifth);
        assertEquals(4, adapter.getFavoriteItems().size());
        assertEquals(Arrays.asList(fifth), adapter.getOtherItems());

        // Removing a favourite frees a slot, so the same toggle of the fifth app now succeeds.
        adapter.onItemToggled(0, favourites.get(0));
        adapter.onItemToggled(4, fifth);
        assertTrue(adapter.getFavoriteItems().contains(fifth));
    }

    @Test
    public void blindBoxSwitchWorksOnlyWithAFavouriteThatHasTheBox() throws Exception {
        // No favourites, so the switch row shows as unavailable.
        phoneWith();
        ActivityController<VideoWidgetManageActivity> controller = SettingsScreen.open(app, SHORTCUT);
        VideoWidgetManageActivity screen = controller.get();
        assertTrue(SettingsScreen.rows(screen).contains("Blind box (unavailable)"));

        RecyclerView list = screen.findViewById(R.id.app_list_widget);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The add button on the row at adapter position 2 makes that app a favourite; the first
        // row then shows it with a drag handle and the switch becomes usable.
        list.getLayoutManager().findViewByPosition(2).findViewById(R.id.edit_img).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> rows = SettingsScreen.rows(screen);
        assertEquals("[-] iQIYI [=]", rows.get(0));
        assertTrue(rows.contains("Blind box (off)"));

        // The switch row is third from the end of the adapter's items.
        list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 3)
                .findViewById(R.id.anim_switch).performClick();
        controller.pause();
        SettingsScreen.drain();
        // After the pause the sort list holds the added app 10002 followed by 10000, added once
        // the switch is on.
        assertEquals(Arrays.asList(10002, 10000), engineOrder(app));
    }

    @Test
    public void theBubbleTipShowsOnce() throws Exception {
        phoneWith();
        ActivityController<VideoWidgetManageActivity> first = SettingsScreen.open(app, SHORTCUT);
        // The first back press shows the bubble tip instead of finishing and records that it was
        // shown.
        first.get().onBackPressed();
        assertFalse(first.get().isFinishing());
        assertTrue(WidgetPrefs.isBubblesTipsShown(app));

        ActivityController<VideoWidgetManageActivity> second = SettingsScreen.open(app, SHORTCUT);
        // With the tip already recorded, back finishes the screen.
        second.get().onBackPressed();
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void theUpdatePromptComesOncePerCalendarDay() throws Exception {
        // A catalog with version 99 makes an update available to the upgrade library.
        try (FileWriter catalog = new FileWriter(new File(app.getFilesDir(), UpgrageModleHelper.CATALOG))) {
            catalog.write("versionCode=99\nversionName=9.9\n");
        }
        phoneWith();
        // a prompt a year ago, on the same day of the month
        app.getSharedPreferences("update_version", Context.MODE_PRIVATE).edit()
                .putLong("update_tip_time", ZonedDateTime.now().minusYears(1).toInstant().toEpochMilli())
                .putString("update_tip_version", "9.9").apply();
        // Clears earlier logs so only lines from the two opens below are counted.
        ShadowLog.clear();
        SettingsScreen.open(app, SHORTCUT);
        SettingsScreen.open(app, SHORTCUT);
        assertEquals(1, ShadowLog.getLogsForTag("UpgradeLibrary").stream()
                .filter(log -> log.msg.startsWith("download offered")).count());
    }
}
