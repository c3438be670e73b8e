package com.vivo.videowidgetmix;

import static com.vivo.videowidgetmix.AppStart.card;
import static com.vivo.videowidgetmix.AppStart.cardsSentTo;
import static com.vivo.videowidgetmix.AppStart.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import app.common.WidgetPrefs;
import app.videowidget.WidgetUris;

import com.vivo.videowidgetmix.data.CardItemBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import partner.PartnerVideoPathway;

/**
 * The blind box keeps each partner's box videos once, draws them on a box click, and
 * counts the extractions.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BlindBoxTest {
    private Application app;
    private int widgetId;

    private List<String> box() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(WidgetUris.MYSTERY_URI,
                new String[]{"video_title", "is_showed", "from_cp"}, null, null, "video_title")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2));
            }
        }
        return rows;
    }

    private List<Integer> boxCardTypes() {
        Map<Integer, List<CardItemBean>> cards = cardsSentTo(widgetId);
        List<Integer> types = new ArrayList<>();
        for (CardItemBean card : cards == null || cards.get(10000) == null ? List.<CardItemBean>of() : cards.get(10000)) {
            types.add(card.getItemType());
        }
        return types;
    }

    @After
    public void tearDown() throws Exception {
        EngineReset.reset();
    }

    @Test
    public void boxVideosAreKeptOnceAndDrawnOnAClick() throws Exception {
        AppStart.setUpPhone();
        app = AppStart.startApp();
        WidgetPrefs.setVideoBlindBoxSupported(app, true);
        WidgetPrefs.setBoxSwitchState(app, true);
        widgetId = AppStart.placeWidget();
        AppStart.installPartner("com.android.VideoPlayer", new PartnerVideoPathway("com.android.VideoPlayer", true,
                true, false, List.of(card(10004, 1, "clip"), card(10004, 4, "box#one"), card(10004, 4, "box#one"),
                card(10004, 4, "two,three"))));

        AppStart.chooseApps(10004, 10000);
        waitFor("the box videos", () -> box().size() == 2);
        assertEquals(List.of("box one 0 10004", "two/three 0 10004"), box());
        waitFor("the closed box", () -> List.of(-150).equals(boxCardTypes()));

        // closing the box again uses up one of the day's extractions
        app.sendBroadcast(new Intent("com.vivo.videowidgetmix.MYSTERY_CLICK")
                .putExtra("mystery_click_is_push_close_data", true));
        waitFor("the extraction", () -> WidgetPrefs.getMysteryExtractCount(app) == 1);

        // a click draws the box's unshown videos
        app.sendBroadcast(new Intent("com.vivo.videowidgetmix.MYSTERY_CLICK")
                .putExtra("mystery_click_is_from_extract", true));
        waitFor("the drawn cards", () -> boxCardTypes().size() == 2);
        assertEquals(List.of(1, 2), boxCardTypes());
        assertEquals(List.of("box one 1 10004", "two/three 1 10004"), box());
    }
}
