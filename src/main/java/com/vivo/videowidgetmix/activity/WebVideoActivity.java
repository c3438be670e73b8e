/*
 * Hosts a full-screen web page that plays a video whose address arrives as an intent extra.
 * onCreate and onNewIntent both read the address, wire up the error view and build a fresh
 * CommonWebView, destroying any previous one first. The web view is configured and starts loading
 * at once, but only the client's onPageCommitVisible callback attaches it to the container, so
 * nothing is shown until the page's first content is ready. A load error on the main address swaps
 * the container for the error view, whose refresh button reloads the page and swaps the views
 * back.
 */
package com.vivo.videowidgetmix.activity;

import app.common.IntentUtils;
import app.common.VideoWidgetLog;
import app.common.WidgetUtil;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.vivo.ic.webview.CommonWebView;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.ui.NetworkExceptionView;

import java.lang.ref.WeakReference;

/**
 * 用于承载外路视频播放的页面
 */
public class WebVideoActivity extends FragmentActivity {
    private static final String TAG = "WebVideoActivity";

    /**
     * Parent that receives the web view only once its page becomes visible; it is hidden while the
     * error view is shown.
     */
    private FrameLayout webContainer;

    /**
     * Null before rebuildWebView and after releaseWebView, so every use below checks it for null
     * first.
     */
    private CommonWebView webView;

    private NetworkExceptionView networkErrorView;

    // 接受extra中携带的视频播放地址url
    private String videoUrl;

    /**
     * Created once per activity instance and reused across rebuilds, since it holds only a weak
     * reference to this activity.
     */
    private WebVideoClient webClient;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_video);
        // initData must run before initViews, because initViews ends by loading videoUrl into a
        // new web view.
        initData();
        initViews();
    }

    /**
     * 获取url字段
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // 取出url
            videoUrl = IntentUtils.getIntentExtra(intent, "web_video_extra", "");
            // The empty-string default means a missing extra leaves videoUrl empty, and
            // initWebSettingAndClient then skips loading.
            VideoWidgetLog.logDebug(TAG, "initData: videoUrl = " + videoUrl);
        }
    }

    /**
     * 初始化webview中的设置和客户端
     */
    private void initWebSettingAndClient() {
        VideoWidgetLog.logDebug(TAG, "initSettingAndClient: ");
        if (webClient == null) {
            webClient = new WebVideoClient(this);
        }
        // The client is set before loadUrl so that callbacks for the very first load reach this
        // activity.
        webView.setWebViewClient(webClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setLoadWithOverviewMode(true);
        webView.setClickable(true);
        webView.setScrollContainer(false);
        webView.setDrawingCacheEnabled(false);
        try {
            // On a null or empty address nothing loads, so the web view is never attached and the
            // container stays blank.
            if (videoUrl != null && videoUrl.length() != 0) {
                webView.loadUrl(videoUrl);
                VideoWidgetLog.logDebug(TAG, "initSettingAndClient: loadUrl = " + videoUrl);
            }
        } catch (Exception e) {
            // Any exception from loadUrl is only logged, and the activity stays open without
            // content.
            VideoWidgetLog.logError(TAG, "WebVideoActivity loadUrl exception = " + e.getMessage());
        }
    }

    private void initViews() {
        webContainer = findViewById(R.id.web_container);
        networkErrorView = findViewById(R.id.error_view);
        WidgetUtil.setVisibilitySafely(webContainer, View.VISIBLE);
        WidgetUtil.setVisibilitySafely(networkErrorView, View.GONE);
        // Refresh reloads the same address and shows the container right away; if the load fails
        // again, onReceivedError hides the container again.
        networkErrorView.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && videoUrl != null && videoUrl.length() != 0) {
                    webView.loadUrl(videoUrl);
                }
                WidgetUtil.setVisibilitySafely(webContainer, View.VISIBLE);
                WidgetUtil.setVisibilitySafely(networkErrorView, View.GONE);
            }
        });
        rebuildWebView();
    }

    private void rebuildWebView() {
        VideoWidgetLog.logDebug(TAG, "releaseAndRebuild: ");
        // Any existing web view is destroyed first, so each new intent starts from a fresh
        // instance with no leftover page state.
        releaseWebView();
        if (webView == null) {
            // 创建webview
            webView = new CommonWebView(this.getApplicationContext());
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            // Colour 0 is fully transparent, so the layout behind shows through until the page
            // draws.
            webView.setBackgroundColor(0);
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
            webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        initWebSettingAndClient();
    }

    /**
     * 释放webview
     */
    private void releaseWebView() {
        if (webView != null) {
            if (webContainer != null) {
                // The view is detached from its parent before it is destroyed.
                webContainer.removeView(webView);
            }
            webView.clearCache(true);
            webView.stopLoading();
            webView.removeAllViews();
            webView.setWebChromeClient(null);
            webView.setWebChromeClient(null);
            webView.destroy();
            // Nulled so that the later checks in rebuild, refresh, onPause and onResume treat it
            // as gone.
            webView = null;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseWebView();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent must come first so that initData's getIntent() reads the new extras rather
        // than the old ones.
        setIntent(intent);
        VideoWidgetLog.logDebug(TAG, "onNewIntent:");
        initData();
        // Re-running initViews registers the refresh listener again and replaces the current web
        // view with a new one.
        initViews();
    }

    @Override
    protected void onPause() {
        // The web view is paused before super.onPause, and onResume resumes it after
        // super.onResume.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Static, with a weak reference, so the client does not keep a destroyed activity reachable;
     * each callback returns early once the activity is gone.
     */
    private static final class WebVideoClient extends WebViewClient {
        private final WeakReference<WebVideoActivity> activityRef;

        public WebVideoClient(WebVideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {

            VideoWidgetLog.logDebug(TAG, "onPageCommitVisible: url = " + url);
            super.onPageCommitVisible(view, url);
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            WebVideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Uses the activity's current web view field rather than the view parameter.
            View webView = activity.webView;
            if (webView == null) {
                return;
            }
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
            WidgetUtil.setVisibilitySafely(webView, View.VISIBLE);
            webView.requestFocus();
            // The view is detached from any parent before addView, because a view that already has
            // a parent cannot be added again; this lets a later commit, for example after refresh,
            // attach it again without failing.
            webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            if (activity.webContainer == null) {
                return;
            }
            activity.webContainer.addView(webView);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (activityRef == null || activityRef.get() == null) {
                return;
            }
            WebVideoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            VideoWidgetLog.logError(TAG, "onReceivedError: error code = " + error.getErrorCode()
                    + " description = " + error.getDescription());
            // Only failures of the main address switch to the error view. A failed image or script
            // request with a different URL is only logged, and so is a main request whose URL text
            // differs from videoUrl.
            if (TextUtils.equals(request.getUrl().toString(), activity.videoUrl)) {
                WidgetUtil.setVisibilitySafely(activity.networkErrorView, View.VISIBLE);
                WidgetUtil.setVisibilitySafely(activity.webContainer, View.GONE);
                activity.networkErrorView.setExceptionTypeAuto();
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Defers to the default handling of a lost renderer.
            return super.onRenderProcessGone(view, detail);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (activityRef == null || activityRef.get() == null) {
                return false;
            }
            WebVideoActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            // Returns false when the activity is gone, which lets the WebView load the URL itself;
            // otherwise the default behaviour applies.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
