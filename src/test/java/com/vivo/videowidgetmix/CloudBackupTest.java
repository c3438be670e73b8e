/*
 * Checks that the chosen partner apps' order survives a cloud backup and restore. The test boots
 * the app, places a widget and installs two partner apps. It chooses an order and confirms that
 * the widget and the other-app table both hold it, then backs up to a temporary file. It narrows
 * the choice to one app and restores the backup. The table must hold the old order as soon as
 * restore returns, while the widget gets it only after the main looper idles.
 */
package com.vivo.videowidgetmix;

import static com.vivo.videowidgetmix.AppStart.card;
import static com.vivo.videowidgetmix.AppStart.orderSentTo;
import static com.vivo.videowidgetmix.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.bbk.cloud.backupsdk.open.BBKCloudBackupSDK;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import partner.PartnerVideoPathway;

/** Cloud backup: the chosen apps' order is backed up and a restore brings it back to the widget. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CloudBackupTest {
    /**
     * Gives each test a new file under a folder that JUnit deletes afterwards, so the backup never
     * outlives the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @After
    public void tearDown() throws Exception {
        // Clears the engine's static singletons, so the next test builds them again on its own
        // Application.
        EngineReset.reset();
    }

    /** The chosen apps in their order, as the other-app table keeps them. */
    private List<Integer> keptOrder() {
        // Rows with sort -1 are apps that are not chosen and are filtered out; the rest come back
        // ordered by sort, so the list matches the widget's order.
        List<Integer> cpIds = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.vivo.videowidgetmix.provider/ohter_app"),
                new String[]{"cp_id"}, "sort != -1", null, "sort")) {
            while (cursor.moveToNext()) {
                cpIds.add(cursor.getInt(0));
            }
        }
        return cpIds;
    }

    @Test
    public void restoringABackupBringsTheOrderBack() throws Exception {
        AppStart.setUpPhone();
        app = AppStart.startApp();
        int widgetId = AppStart.placeWidget();
        // Both partners are authorised and logged in, are not in young mode, and offer one card
        // each.
        for (String pkg : new String[]{"com.tencent.qqlive", "com.qiyi.video"}) {
            AppStart.installPartner(pkg, new PartnerVideoPathway(pkg, true, true, false, List.of(card(1, 1, pkg))));
        }
        // The choice reverses the install order, so the asserted order can only come from the
        // choice.
        AppStart.chooseApps(10002, 10001);
        waitFor("the chosen order", () -> List.of(10002, 10001).equals(orderSentTo(widgetId)));
        assertEquals(List.of(10002, 10001), keptOrder());

        File backup = folder.newFile();
        assertTrue(BBKCloudBackupSDK.getInstance().backup(backup));

        // Drops 10002, so only the restore can bring it back.
        AppStart.chooseApps(10001);
        waitFor("the changed order", () -> List.of(10001).equals(orderSentTo(widgetId)));

        assertTrue(BBKCloudBackupSDK.getInstance().restore(backup));
        // The table is checked right after restore, before the widget catches up.
        assertEquals(List.of(10002, 10001), keptOrder());
        // the widget reloads the restored choice a little later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the restored widget", () -> List.of(10002, 10001).equals(orderSentTo(widgetId)));
    }
}
