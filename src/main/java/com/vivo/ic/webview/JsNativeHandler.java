package com.vivo.ic.webview;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native side of the page's script calls: each public (String args, String callbackName)
 * method is a function the page may call by name (BaseWebViewClient.invokeNativeHandler).
 */
public abstract class JsNativeHandler {

    private static final String TAG = "JsNativeHandler";

    protected Context context;

    protected CommonWebView webView;

    protected JsBridge jsBridge;

    public void init(Context context, CommonWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public void setJsBridge(JsBridge jsBridge) {
        this.jsBridge = jsBridge;
    }

    public boolean isReady() {
        return context != null && webView != null && jsBridge != null;
    }

    public abstract void login(String args, String callbackName);

    public abstract void share(String args, String callbackName);

    /**
     * The page asks to be closed: the activity hosting the view finishes.
     */
    public void exit(String args, String callbackName) throws Exception {
        Activity activity = webView == null ? null : webView.getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Hands a call's outcome to the page's callback, when one is named.
     */
    public void notifyResult(boolean success, String message, String callbackName) {
        WebViewLog.logInfo(TAG, "notifyResult success = " + success + ", message = " + message);
        if (jsBridge == null || TextUtils.isEmpty(callbackName)) {
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            result.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsBridge.callJs(callbackName, null, result.toString());
    }
}
