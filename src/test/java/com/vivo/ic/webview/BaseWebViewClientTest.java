/*
 * Exercises BaseWebViewClient through PageClient, which supplies fixed identity values, and
 * RecordingBridge, which logs bridge traffic, on a CommonWebView inside a Robolectric activity.
 * Most tests go through shouldOverrideUrlLoading. Bridge URLs go to the bridge, other schemes
 * resolve to activities through view filters registered in the package manager, and web URLs
 * return false with identity cookies written for the host while cookies are accepted. Native
 * handler calls and DownloadIntentListener are checked against the same activity.
 */
package com.vivo.ic.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The web library: its client hands bridge calls on, writes cookies and opens other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseWebViewClientTest {

    /** The bridge a library caller hands in: records what reaches it. */
    static class RecordingBridge implements JsBridge {
        final List<String> executed = new ArrayList<>();
        final List<String> called = new ArrayList<>();
        /**
         * Counts fetchJsMsgQueue calls; a bridge URL triggers exactly one.
         */
        int fetches;

        @Override
        public JsHandlerCallback getJavaHandlerCallBack(String callbackId) {
            return null;
        }

        @Override
        public void execute(String command) {
            executed.add(command);
        }

        @Override
        public void callJs(String callerName, JsHandlerCallback javaHandlerCallback, String callerValue) {
            called.add(callerName + " " + callerValue);
        }

        @Override
        public void fetchJsMsgQueue() {
            fetches++;
        }
    }

    /** A library caller's client, giving the identity the cookies carry. */
    static class PageClient extends BaseWebViewClient {
        PageClient(Activity activity, JsBridge bridge, CommonWebView webView) {
            super(activity, bridge, webView);
        }

        @Override public String getImei() { return "imei-1"; }
        @Override public String getUserId() { return "user-1"; }
        @Override public String getRegion() { return "CN"; }
        @Override public String getPlatform() { return "android"; }
        @Override public boolean isAvailable() { return true; }
        @Override public String getOpenId() { return "open-1"; }
        /**
         * The signature depends only on the parameter count, so three parameters give "sig-3".
         */
        @Override public String getSignature(HashMap<String, String> params) { return "sig-" + params.size(); }
    }

    private Activity activity;
    private RecordingBridge bridge;
    private PageClient client;
    private CommonWebView webView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new CommonWebView(activity);
        bridge = new RecordingBridge();
        client = new PageClient(activity, bridge, webView);
        // Cookies are accepted by default; the cookie test switches this off itself.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * Registers pkg + ".Detail" as an activity for VIEW with BROWSABLE and DEFAULT on the given
     * scheme, so an implicit intent for that scheme resolves to it.
     */
    private void addViewActivity(String pkg, String scheme) {
        ComponentName component = new ComponentName(pkg, pkg + ".Detail");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(component, filter);
        } catch (Exception e) {
            // The checked exception is wrapped so callers of the helper need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void bridgeUrlReachesTheBridgeAndIsNotLoaded() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "jsbridge://call?name=a%20b"));

        // The bridge receives the URL percent-decoded, so a%20b becomes "a b", and the true return
        // keeps the WebView from loading it.
        assertEquals(List.of("jsbridge://call?name=a b"), bridge.executed);
        assertEquals(1, bridge.fetches);
    }

    @Test
    public void otherSchemesStartTheirActivityWithNewTaskOnlyForOtherApps() {
        addViewActivity("com.example.partner", "partner");
        // Three handlers are registered: another app, this app's own package, and com.bbk.appstore
        // for the vivomarket scheme.
        addViewActivity(activity.getPackageName(), "own");
        addViewActivity("com.bbk.appstore", "vivomarket");
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://item/1#Intent;scheme=partner;package=com.example.partner;end"));
        Intent partner = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("partner://item/1"), partner.getData());
        assertTrue(partner.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue((partner.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertTrue(client.shouldOverrideUrlLoading(webView, "own://item/2"));
        // A scheme handled by this app's own package starts without FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, shadow.getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        assertTrue(client.shouldOverrideUrlLoading(webView, "vivomarket://details?id=x"));
        Intent market = shadow.getNextStartedActivity();
        // vivomarket links are pinned to com.bbk.appstore and also get NEW_TASK.
        assertEquals("com.bbk.appstore", market.getPackage());
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void cookiesAreWrittenForThePageHostOnlyWhenEnabled() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(false);
        // A web URL returns false so the WebView loads it, and while cookies are refused nothing
        // is written for the host.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://video.example.com/play?id=1"));
        assertNull(cookies.getCookie("https://video.example.com"));

        cookies.setAcceptCookie(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://video.example.com/play?id=1"));
        String written = cookies.getCookie("https://video.example.com");
        assertNotNull(written);
        // The cookie values come from PageClient and the activity: vvc_imei from getImei, vvc_pn
        // from the package name, plus vvc_status=1.
        assertTrue(written, written.contains("vvc_imei=imei-1"));
        assertTrue(written, written.contains("vvc_pn=" + activity.getPackageName()));
        assertTrue(written, written.contains("vvc_status=1"));
    }

    @Test
    public void webUrlsBadUrisAndUnresolvedSchemesStartNothing() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://video.example.com/"));
        // A malformed intent URL returns false, while an unresolvable scheme returns true as
        // consumed; neither starts an activity or reaches the bridge.
        assertFalse(client.shouldOverrideUrlLoading(webView, "intent:#Intent;S.x;end"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "nothere://x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(bridge.executed.isEmpty());
    }

    @Test
    public void pageCallsReachTheNativeHandlerByName() {
        // The "exit" handler finishes the activity.
        assertTrue(client.isJsHandlerReady());
        client.invokeNativeHandler("exit", "{}", null);
        assertTrue(activity.isFinishing());

        // An unknown handler name returns null, and the failure goes back through callJs under
        // callback id "cb" with success false.
        assertNull(client.invokeNativeHandler("noSuchCall", "{}", "cb"));
        // The page's callback hears of the failure.
        assertTrue(bridge.called.toString(), bridge.called.toString().startsWith("[cb {\"success\":false"));
    }

    @Test
    public void downloadsOpenInAViewerOnlyFromAnActivity() {
        // Started from an application context, the listener starts nothing; started from an
        // activity, it opens ACTION_VIEW on the download URL.
        new DownloadIntentListener(RuntimeEnvironment.getApplication())
                .onDownloadStart("https://video.example.com/a.mp4", "", "", "video/mp4", 1L);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        new DownloadIntentListener(activity)
                .onDownloadStart("https://video.example.com/a.mp4", "", "", "video/mp4", 1L);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://video.example.com/a.mp4"), view.getData());
    }
}
