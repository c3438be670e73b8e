/*
 * Checks that the widget's cards, their order and its shown card survive a restart. A first start
 * stores two cards and one shown card in the provider's tables; then the engine is reset and the
 * application's onCreate runs again while the partner's registerCallback blocks on a latch, so
 * whatever reaches the widget in that window must come from stored state. Deleting the widget
 * afterwards must empty the shown-card table.
 */
package com.vivo.videowidgetmix;

import static com.vivo.videowidgetmix.AppStart.card;
import static com.vivo.videowidgetmix.AppStart.cardsSentTo;
import static com.vivo.videowidgetmix.AppStart.sentTo;
import static com.vivo.videowidgetmix.AppStart.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;

import app.mystery.ShowRecorder;
import app.videowidget.WidgetUris;

import com.vivo.videowidgetmix.data.CardItemBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import app.pathway.VideoPathwayCallback;
import partner.PartnerVideoPathway;

/**
 * The widget's state is kept (its cards, order and shown card) and reloaded at the next
 * start, before the partner apps answer again; a removed widget's shown card goes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WidgetStateTest {
    @After
    public void tearDown() throws Exception {
        EngineReset.reset();
    }

    /**
     * Counts the rows under SHOW_URI, one per recorded shown card.
     */
    private static int shownRows(Application app) {
        try (Cursor cursor = app.getContentResolver().query(WidgetUris.SHOW_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void theNextStartShowsTheKeptCardsBeforeThePartnerAnswers() throws Exception {
        AppStart.setUpPhone();
        Application app = AppStart.startApp();
        int widgetId = AppStart.placeWidget();
        // Held closed until the reload has been checked, so the partner cannot answer before the
        // stored cards are sent.
        CountDownLatch answer = new CountDownLatch(1);
        AtomicBoolean restarted = new AtomicBoolean();
        AppStart.installPartner("com.tencent.qqlive", new PartnerVideoPathway("com.tencent.qqlive", true, true, false,
                List.of(card(10001, 1, "first"), card(10001, 2, "second"))) {
            @Override
            public void registerCallback(VideoPathwayCallback callback) throws RemoteException {
                try {
                    // Blocks only after the restart; the first round goes through so that the
                    // cards get stored. The InterruptedException is rethrown as RemoteException
                    // because that is all the overridden method declares.
                    if (restarted.get()) {
                        answer.await();
                    }
                } catch (InterruptedException e) {
                    throw new RemoteException(e.getMessage());
                }
                super.registerCallback(callback);
            }
        });
        AppStart.chooseApps(10001);
        waitFor("the round", () -> cardsSentTo(widgetId) != null);
        // DETAIL_URI holds the stored cards; a count of 2 matches the two cards the partner
        // served.
        waitFor("the kept cards", () -> {
            try (Cursor cursor = app.getContentResolver().query(WidgetUris.DETAIL_URI, null, null, null, null)) {
                return cursor.getCount() == 2;
            }
        });
        // the widget's view records the card it shows
        new ShowRecorder(app).recordShow(String.valueOf(widgetId), 10001, 2, 0);
        // The shown card is written asynchronously, so the row is polled for rather than asserted
        // at once.
        waitFor("the shown card", () -> shownRows(app) == 1);

        // the next start: the partner doesn't answer yet
        restarted.set(true);
        // cardsSentTo is already non-null from the first round, so the reload is detected by
        // comparing this bundle's identity with the next one sent.
        Bundle before = sentTo(widgetId);
        EngineReset.reset();
        app.onCreate();
        // Reference inequality on the bundle means a fresh update was sent after the reset.
        waitFor("the reload", () -> sentTo(widgetId) != before && cardsSentTo(widgetId) != null);
        List<String> titles = new ArrayList<>();
        for (CardItemBean card : cardsSentTo(widgetId).get(10001)) {
            titles.add(card.getItemType() + " " + card.getVideoTitle());
        }
        assertEquals(List.of("1 author  first", "2 author  second"), titles);
        // update_widget_show maps the widget id to the cp id and item type recorded by recordShow
        // above, 10001 and 2.
        assertEquals(List.of(10001, 2),
                ((HashMap<?, ?>) sentTo(widgetId).getSerializable("update_widget_show")).get(widgetId));
        // Releases the blocked registerCallback so the partner's thread does not stay waiting past
        // this point.
        answer.countDown();

        // the widget removed from the home screen: its shown card goes
        new VideoWidgetMixProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // The provider's delete handling removes the shown row off the test thread, hence the
        // wait.
        waitFor("the removed widget", () -> shownRows(app) == 0);
    }
}
