package com.vivo.videowidgetmix;

import static com.vivo.videowidgetmix.AppStart.card;
import static com.vivo.videowidgetmix.AppStart.cardsSentTo;
import static com.vivo.videowidgetmix.AppStart.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import app.common.WidgetPrefs;
import app.videowidget.WidgetUris;

import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.ui.DragLayerForWidget;
import com.vivo.videowidgetmix.ui.HomeScreen;
import com.vivo.videowidgetmix.ui.WorkSpace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import partner.PartnerVideoPathway;

/**
 * The blind box keeps each partner's box videos once; on the widget, a tap on the closed box
 * opens it and "draw again" uses up a draw and opens the box on its next videos.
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
    public void boxVideosAreKeptOnceAndTheBoxOpensFromTheWidget() throws Exception {
        AppStart.setUpPhone();
        app = AppStart.startApp();
        WidgetPrefs.setVideoBlindBoxSupported(app, true);
        WidgetPrefs.setBoxSwitchState(app, true);
        widgetId = AppStart.placeWidget();
        AppStart.installPartner("com.android.VideoPlayer", new PartnerVideoPathway("com.android.VideoPlayer", true,
                true, false, List.of(card(10004, 1, "clip"), card(10004, 4, "box#one"), card(10004, 4, "box#one"),
                card(10004, 4, "two,three"), card(10004, 4, "four"), card(10004, 4, "five"), card(10004, 4, "six"))));

        AppStart.chooseApps(10004, 10000);
        waitFor("the box videos", () -> box().size() == 5);
        assertEquals(List.of("box one 0 10004", "five 0 10004", "four 0 10004", "six 0 10004", "two/three 0 10004"),
                box());
        waitFor("the closed box", () -> List.of(-150).equals(boxCardTypes()));

        // on the home screen, the box's page: a tap on the closed box shows four of its videos
        DragLayerForWidget widget = HomeScreen.show(widgetId);
        WorkSpace workSpace = widget.findViewById(R.id.workspace_id);
        workSpace.setCurrentPage(1);
        List<String> closed = List.of(app.getString(R.string.card_state_mystery_opening));
        assertEquals(closed, HomeScreen.pages(widget).get(1));
        ((ViewGroup) workSpace.getPageAt(1).findViewById(R.id.cp_item_view_pager)).getChildAt(0).performClick();
        waitFor("the box's cards", () -> !closed.equals(HomeScreen.pages(widget).get(1)));
        assertEquals(List.of(1, 2, 3, 4), boxCardTypes());
        List<String> unshown = box().stream().filter(row -> row.endsWith(" 0 10004")).collect(Collectors.toList());
        assertEquals(1, unshown.size());

        // draw again, once the box takes draws again (2 s after the last): one draw fewer, and the
        // box opens on its next video
        assertEquals(View.VISIBLE, widget.findViewById(R.id.vertical_extract).getVisibility());
        Thread.sleep(2000);
        widget.findViewById(R.id.mystery_button).performClick();
        String next = unshown.get(0).replace(" 0 10004", "");
        waitFor("the next card", () -> List.of(next).equals(HomeScreen.pages(widget).get(1)));
        assertEquals(1, WidgetPrefs.getMysteryExtractCount(app));

        // the next poll, a year after the last draw: a new day, so the draws are back
        WidgetPrefs.putLong(app, "video_widget_mix_sp", "mystery_show_time", System.currentTimeMillis() - 366L * 24 * 60 * 60 * 1000);
        VideoWidgetModel.getInstance(app).getWidgetManager().pollConnectService();
        assertEquals(2, WidgetPrefs.getMysteryExtractCount(app));
    }
}
