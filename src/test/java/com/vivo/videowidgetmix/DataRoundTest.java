/*
 * Exercises a round of card data between the widget and installed partner apps. Each test builds
 * partners from PartnerVideoPathway with authorisation, login and young-mode flags and a card
 * list. It chooses apps by cp id and waits for cardsSentTo and orderSentTo to show what reached
 * the widget. Package broadcasts, refresh clicks and unlocks are then sent to change the chosen
 * apps or trigger another round. setUp starts the phone, app and widget in that order, and
 * tearDown resets the engine's statics before the next test.
 */
package com.vivo.videowidgetmix;

import static com.vivo.videowidgetmix.AppStart.card;
import static com.vivo.videowidgetmix.AppStart.cardsSentTo;
import static com.vivo.videowidgetmix.AppStart.chooseApps;
import static com.vivo.videowidgetmix.AppStart.installPartner;
import static com.vivo.videowidgetmix.AppStart.orderSentTo;
import static com.vivo.videowidgetmix.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import app.videowidget.WidgetUris;

import com.vivo.videopathway.RequestResultBean;
import com.vivo.videowidgetmix.data.CardItemBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import partner.PartnerVideoPathway;

/** The card data round with the partner apps, and the package events that change it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DataRoundTest {
    private Application app;
    /**
     * The widget placed in setUp; every helper reads what the app sent to this id.
     */
    private int widgetId;

    @After
    public void tearDown() throws Exception {
        EngineReset.reset();
    }

    @Before
    public void setUp() throws Exception {
        AppStart.setUpPhone();
        app = AppStart.startApp();
        widgetId = AppStart.placeWidget();
    }

    /**
     * Turns the varargs cards into the fixed list the partner returns on each request.
     */
    private static PartnerVideoPathway partner(String pkg, boolean authorized, boolean login, boolean young,
                                               RequestResultBean... cards) {
        return new PartnerVideoPathway(pkg, authorized, login, young, Arrays.asList(cards));
    }

    /**
     * Item types of the cards the widget got for one app, in the order sent; this expects a round
     * to have delivered that app's cards.
     */
    private List<Integer> types(int cpId) {
        List<Integer> types = new ArrayList<>();
        for (CardItemBean card : cardsSentTo(widgetId).get(cpId)) {
            types.add(card.getItemType());
        }
        return types;
    }

    /**
     * Ordering by item_type puts "first" (type 1) before "later" (type 3), whatever order the
     * partner gave them in.
     */
    private List<String> storedTitles(int cpId) {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(WidgetUris.DETAIL_URI, new String[]{"video_title"},
                "cp_id = ?", new String[]{String.valueOf(cpId)}, "item_type")) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(0));
            }
        }
        return titles;
    }

    @Test
    public void partnerCardsReachTheWidgetAndTheDetailTable() throws Exception {
        // A type 2 card with empty link fields; with the type 7 card it is left out of the
        // asserted types, which keep only 1 and 3.
        RequestResultBean noLink = PartnerVideoPathway.card(2, "v", "", "no link", "", "", "", 1);
        installPartner("com.tencent.qqlive", partner("com.tencent.qqlive", true, true, false,
                card(10001, 3, "later"), card(10001, 1, "first"), noLink, card(10001, 7, "unknown type")));
        // Not authorised and not logged in, so this partner's card is expected to be replaced by a
        // state card.
        installPartner("com.qiyi.video", partner("com.qiyi.video", false, false, false, card(10002, 1, "hidden")));

        chooseApps(10001, 10002);

        // Any delivery counts; the order and types are asserted on that first delivery.
        waitFor("the round", () -> cardsSentTo(widgetId) != null);
        assertEquals(Arrays.asList(10001, 10002), orderSentTo(widgetId));
        // valid cards only, by type; the partner without authorisation gives its state card
        assertEquals(Arrays.asList(1, 3), types(10001));
        assertEquals(List.of(-100), types(10002));
        // The detail table is written separately from the widget update, so it gets its own wait.
        waitFor("the stored cards", () -> storedTitles(10001).size() == 2);
        // Titles are stored with the "author  " prefix (two spaces) seen here, and only the two
        // valid cards are stored.
        assertEquals(Arrays.asList("author  first", "author  later"), storedTitles(10001));
    }

    /**
     * Three states, one card each: authorised but not logged in gives -99, young mode gives -50,
     * and a ready partner with no cards gives 50.
     */
    @Test
    public void eachPartnerStateHasItsCard() throws Exception {
        installPartner("com.tencent.qqlive", partner("com.tencent.qqlive", true, false, false, card(10001, 1, "a")));
        installPartner("com.qiyi.video", partner("com.qiyi.video", true, true, true));
        installPartner("com.youku.phone", partner("com.youku.phone", true, true, false));

        chooseApps(10001, 10002, 10003);

        waitFor("the round", () -> cardsSentTo(widgetId) != null);
        Map<Integer, List<CardItemBean>> cards = cardsSentTo(widgetId);
        // The not-logged-in state card wins even though this partner has a card to offer.
        assertEquals("not logged in", -99, cards.get(10001).get(0).getItemType());
        assertEquals("young mode", -50, cards.get(10002).get(0).getItemType());
        assertEquals("ready, no cards", 50, cards.get(10003).get(0).getItemType());
    }

    @Test
    public void packageEventsChangeTheChosenApps() throws Exception {
        installPartner("com.tencent.qqlive", partner("com.tencent.qqlive", true, true, false, card(10001, 1, "a")));
        chooseApps(10001);
        waitFor("the round", () -> cardsSentTo(widgetId) != null);

        // a partner app installed now is chosen at once and asks for authorisation
        installPartner("com.qiyi.video", partner("com.qiyi.video", false, false, false));
        // Installing alone is not enough: the app acts on this broadcast, whose package: URI names
        // the app.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.qiyi.video")));
        waitFor("the added app", () -> orderSentTo(widgetId).contains(10002));
        // A newly added, unauthorised partner shows the -100 authorisation card.
        assertEquals(List.of(-100), types(10002));

        // its data cleared: back to the authorisation card
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.parse("package:com.tencent.qqlive")));
        // Clearing a partner's data drops it back to the authorisation card, even though it was
        // authorised.
        waitFor("the cleared app", () -> types(10001).equals(List.of(-100)));

        // uninstalled: its place goes
        shadowOf(app.getPackageManager()).removePackage("com.qiyi.video");
        // The package is removed from the package manager first, so the app sees it gone when the
        // broadcast arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.qiyi.video")));
        waitFor("the removed app", () -> !orderSentTo(widgetId).contains(10002));
        // Only the uninstalled app's place goes; 10001 stays chosen.
        assertEquals(List.of(10001), orderSentTo(widgetId));
    }

    @Test
    public void aRefreshClickAsksThePartnersAgainAtMostEveryFiveSeconds() throws Exception {
        // A mutable list shared with the partner, so changing it later changes what the next
        // request returns.
        List<RequestResultBean> cards = new ArrayList<>(List.of(card(10001, 1, "old")));
        installPartner("com.tencent.qqlive", new PartnerVideoPathway("com.tencent.qqlive", true, true, false, cards));
        chooseApps(10001);
        waitFor("the round", () -> cardsSentTo(widgetId) != null);
        // Only a new request to the partner can now show "new" on the widget.
        cards.set(0, card(10001, 1, "new"));
        // The extras name the app and the item type of the clicked card.
        Intent refresh = new Intent("com.vivo.videowidgetmix.REFRESH_CLICK").putExtra("refresh_click_current_cpid", 10001)
                .putExtra("refresh_click_current_itemtype", 1);

        app.sendBroadcast(refresh);
        // This click comes within 5 s of the first round, so it is throttled and the card stays
        // "old".
        AppStart.settle();
        assertEquals("author  old", cardsSentTo(widgetId).get(10001).get(0).getVideoTitle());

        // the throttle counts the phone's clock, which the host doesn't move
        Thread.sleep(5000);
        // More than 5 s have passed, so this click is not throttled and asks the partner again.
        app.sendBroadcast(refresh);
        waitFor("the refreshed card", () -> "author  new".equals(cardsSentTo(widgetId).get(10001).get(0).getVideoTitle()));
    }

    @Test
    public void unlockingThePhoneAsksThePartnersOnceTheIntervalPassed() throws Exception {
        List<RequestResultBean> cards = new ArrayList<>(List.of(card(10001, 1, "old")));
        installPartner("com.tencent.qqlive", new PartnerVideoPathway("com.tencent.qqlive", true, true, false, cards));
        chooseApps(10001);
        waitFor("the round", () -> cardsSentTo(widgetId) != null);
        // Same setup as the refresh test: only a new request can show "new".
        cards.set(0, card(10001, 1, "new"));
        // the debug setting shortens the interval from an hour to 10 s
        Settings.System.putInt(app.getContentResolver(), "debug_video_mix_connect_service", 1);

        // Unlocking within the interval of the first round does not ask again, so the card stays
        // "old".
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AppStart.settle();
        assertEquals("author  old", cardsSentTo(widgetId).get(10001).get(0).getVideoTitle());

        // Idling the main looper 11 s moves the emulated clock past the 10 s interval, so the next
        // unlock asks the partner again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        waitFor("the polled card", () -> "author  new".equals(cardsSentTo(widgetId).get(10001).get(0).getVideoTitle()));
    }
}
