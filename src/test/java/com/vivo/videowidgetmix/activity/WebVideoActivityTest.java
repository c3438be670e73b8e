/*
 * Tests the web video activity through its WebViewClient, called directly with hand-made requests
 * and errors. open builds the activity with the URL extra, webViewOf reads its private web view by
 * reflection, and setNetwork sets whether the active network has internet. The tests cover
 * committing a page into the container, main-page errors that show the error view and their retry,
 * how the network state changes the retry and the settings button, rebuilding on a new intent, and
 * the hand-off path that opens this page when no browser resolves.
 */
package com.vivo.videowidgetmix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vivo.ic.webview.CommonWebView;
import com.vivo.videowidgetmix.EngineReset;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.data.HandOverResponseBean;
import com.vivo.videowidgetmix.manager.OpenHandOverManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Map;

/** The web video page: loads its URL, shows it once committed, and offers a retry on error. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebVideoActivityTest {
    private static final String URL = "https://video.example.com/play/1";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset engine with the main looper drained.
        EngineReset.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Replaces the active network's capabilities with a fresh set that holds INTERNET only when
     * asked, so the activity's network check sees either case.
     */
    private void setNetwork(boolean internet) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * A null URL leaves the extra out of the intent entirely, rather than putting a null value.
     */
    private static ActivityController<WebVideoActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebVideoActivity.class);
        if (url != null) {
            intent.putExtra("web_video_extra", url);
        }
        return Robolectric.buildActivity(WebVideoActivity.class, intent).setup();
    }

    /**
     * Reads the private field named webView by reflection; renaming that field breaks these tests.
     */
    private static CommonWebView webViewOf(WebVideoActivity activity) throws Exception {
        Field field = WebVideoActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (CommonWebView) field.get(activity);
    }

    private static WebResourceRequest request(String url) {
        // isForMainFrame is true even for the script request below, so the error at 731 being
        // ignored shows the activity tells the main page by its URL.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A host lookup failure, the error these tests feed to onReceivedError.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "offline"; }
    };

    @Test
    public void loadsTheGivenUrlAndShowsThePageOnceItCommits() throws Exception {
        WebVideoActivity activity = open(URL).get();
        CommonWebView webView = webViewOf(activity);
        FrameLayout container = activity.findViewById(R.id.web_container);

        // The page is loaded at once, but the container stays empty until the page commits.
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getAllowFileAccess());
        assertEquals(0, container.getChildCount());

        // The client's callback is called directly, since no page is actually rendered here.
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, URL);
        assertSame(webView, container.getChildAt(0));
    }

    @Test
    public void aMainPageErrorShowsTheErrorViewWhoseRetryReloads() throws Exception {
        setNetwork(true);
        WebVideoActivity activity = open(URL).get();
        CommonWebView webView = webViewOf(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View container = activity.findViewById(R.id.web_container);
        View errorView = activity.findViewById(R.id.error_view);

        // An error for another URL leaves the error view hidden.
        client.onReceivedError(webView, request("https://video.example.com/ad.js"), OFFLINE);
        assertEquals(View.GONE, errorView.getVisibility());

        client.onReceivedError(webView, request(URL), OFFLINE);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        // With internet available the tip shows the server error text.
        assertEquals(app.getString(R.string.server_error_tip),
                ((TextView) activity.findViewById(R.id.tv_tip)).getText().toString());

        // Loading a blank page first makes the retry's reload show up as a new last loaded URL.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.tv_refresh).performClick();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, errorView.getVisibility());

        // the network goes: the next error offers the network settings again
        setNetwork(false);
        // Without internet, the next main-page error shows the network settings button.
        client.onReceivedError(webView, request(URL), OFFLINE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_set_network).getVisibility());
    }

    @Test
    public void withoutNetworkRetryWaitsAndTheOtherButtonOpensSettings() throws Exception {
        setNetwork(false);
        WebVideoActivity activity = open(URL).get();
        CommonWebView webView = webViewOf(activity);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(URL), OFFLINE);

        // Without network the retry loads nothing: the last URL stays blank and the error view
        // stays up.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.tv_refresh).performClick();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_view).getVisibility());

        activity.findViewById(R.id.tv_set_network).performClick();
        // The other button starts the general settings screen.
        assertEquals("android.settings.SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aNewIntentRebuildsTheWebViewAndNoUrlLoadsNothing() throws Exception {
        ActivityController<WebVideoActivity> controller = open(URL);
        CommonWebView first = webViewOf(controller.get());

        // A new intent destroys the old web view and loads the new URL in a fresh one.
        controller.newIntent(new Intent(app, WebVideoActivity.class)
                .putExtra("web_video_extra", "https://video.example.com/play/2"));
        CommonWebView second = webViewOf(controller.get());
        assertNotSame(first, second);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertEquals("https://video.example.com/play/2", shadowOf(second).getLastLoadedUrl());

        // Opening with no URL loads nothing at all.
        assertNull(shadowOf(webViewOf(open(null).get())).getLastLoadedUrl());
    }

    @Test
    public void aWebCardOpensThePageWhenThePhoneHasNoBrowser() throws Exception {
        // Makes startActivity fail for intents no activity resolves, so with no browser installed
        // the hand-off falls back to this activity.
        shadowOf(app).checkActivities(true);
        HandOverResponseBean card = new HandOverResponseBean();
        card.setCpId(10001);
        card.setVideoWebUrl("video.example.com/play/3");
        OpenHandOverManager.getInstance(app).openHandOverActivity(app, card, "qqlive://play?vid=3", 10001);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebVideoActivity.class.getName(), started.getComponent().getClassName());
        WebVideoActivity activity = Robolectric.buildActivity(WebVideoActivity.class, started).setup().get();
        assertEquals("https://video.example.com/play/3", shadowOf(webViewOf(activity)).getLastLoadedUrl());
    }
}
