package com.vivo.ic.webview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * The library's web view: a WebView that knows the activity hosting it and whether cookies may be
 * written for its pages.
 */
public class CommonWebView extends WebView {

    public CommonWebView(Context context) {
        super(context);
    }

    /**
     * The activity the view's context wraps, or null when it was made with another context (the
     * application's, for one).
     */
    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Cookies are written for the view's pages while the cookie manager accepts them.
     */
    public boolean isEnableCookie() {
        return CookieManager.getInstance().acceptCookie();
    }
}
