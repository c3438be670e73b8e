/*
 * Drives the partner push channel end to end: it starts the app, places a widget, installs one
 * partner whose pathway serves one card, then binds AppPushDataService directly and pushes through
 * it under two calling uids. Only pushes from the uid mapped to the installed partner's package
 * change the widget's cards, and the partner's state pushes then replace them with single marker
 * cards. titles() reads what was last sent to the widget, and tearDown clears the binder identity
 * the test sets before the engine is reset.
 */
package com.vivo.videowidgetmix;

import static com.vivo.videowidgetmix.AppStart.card;
import static com.vivo.videowidgetmix.AppStart.cardsSentTo;
import static com.vivo.videowidgetmix.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.service.AppPushDataService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import partner.PartnerVideoPathway;
import push.PushDataCallback;

/** The partner push channel: a partner pushes its state and cards to the widget; other callers are refused. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushChannelTest {
    /**
     * Set once the widget is placed; titles() reads the cards sent to this id.
     */
    private int widgetId;

    /**
     * Flattens the cards last sent for cp 10001 into "type:title" pairs separated by spaces, e.g.
     * "2:author  pushed"; returns an empty string before any round reaches the widget.
     */
    private String titles() {
        StringBuilder titles = new StringBuilder();
        Map<Integer, List<CardItemBean>> cards = cardsSentTo(widgetId);
        // A null map means no round has reached the widget yet, so an empty list is iterated.
        for (CardItemBean card : cards == null ? List.<CardItemBean>of() : cards.get(10001)) {
            titles.append(card.getItemType()).append(':').append(card.getVideoTitle()).append(' ');
        }
        // trim drops the space left after the last pair.
        return titles.toString().trim();
    }

    @After
    public void tearDown() throws Exception {
        // The calling uid set through ShadowBinder below is static, so it is reset here before the
        // next test runs.
        ShadowBinder.reset();
        EngineReset.reset();
    }

    @Test
    public void partnerPushesReachTheWidgetAndStrangersAreRefused() throws Exception {
        AppStart.setUpPhone();
        Application app = AppStart.startApp();
        widgetId = AppStart.placeWidget();
        AppStart.installPartner("com.tencent.qqlive", new PartnerVideoPathway("com.tencent.qqlive", true, true, false,
                List.of(card(10001, 1, "first"))));
        // Two uids mapped to packages, so the service can tell the partner from the stranger by
        // the Binder calling uid.
        shadowOf(app.getPackageManager()).setPackagesForUid(10101, "com.tencent.qqlive");
        shadowOf(app.getPackageManager()).setPackagesForUid(10102, "com.example.other");
        AppStart.chooseApps(10001);
        // Waits for the pathway's first round so the later pushes replace a known card list.
        waitFor("the round", () -> "1:author  first".equals(titles()));

        Intent intent = new Intent().setClassName(app, AppPushDataService.class.getName());
        // The binder returned by onBind is cast to the callback interface, so each push runs
        // in-process on the test thread.
        PushDataCallback push = (PushDataCallback)
                Robolectric.buildService(AppPushDataService.class, intent).create().get().onBind(intent);

        // A caller whose package is not an installed partner; the exact equality check below
        // proves neither its card nor its state change reached the widget.
        ShadowBinder.setCallingUid(10102);
        push.pushData(new ArrayList<>(List.of(card(10001, 2, "stranger"))));
        push.setState(false, false);

        ShadowBinder.setCallingUid(10101);
        // The type 9 card is dropped, as the assertion shows only the type 2 card remains.
        push.pushData(new ArrayList<>(List.of(card(10001, 2, "pushed"), card(10001, 9, "bad type"))));
        waitFor("the pushed card", () -> titles().contains("pushed"));
        assertEquals("2:author  pushed", titles());

        // A state push replaces the cards with one untitled card of type -99; the young variant
        // gives type -50.
        push.setState(true, false);
        waitFor("the login card", () -> titles().equals("-99:null"));
        push.setStateWithYoung(true, true, true);
        waitFor("the young card", () -> titles().equals("-50:null"));
    }
}
