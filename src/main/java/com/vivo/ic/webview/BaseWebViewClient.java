/*
 * Abstract WebView client that sends each navigation to one of three places: a JavaScript bridge,
 * back to the WebView, or another app's activity. It can also serve images built in native code.
 * Bridge urls go to jsBridge first. Any other url gets device and account parameters from
 * buildRequestParams, written as cookies for its origin, and is then turned into an intent.
 * Subclasses supply identity values through the abstract getters and change behaviour through the
 * protected hooks. The native handler is created and initialised inside the constructor.
 */
package com.vivo.ic.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BaseWebViewClient extends WebViewClient {

    protected Context context;

    protected CommonWebView webView;

    protected JsBridge jsBridge;

    protected JsNativeHandler nativeHandler;

    /**
     * Static, so every client instance shares this one mutable map of url scheme to target
     * package; a subclass can use a different map by overriding getSchemePackageMap.
     */
    protected static HashMap<String, String> schemePackageMap = new HashMap<String, String>() {
        {
            put("space", "com.vivo.space");
            put("vivospace", "com.vivo.space");
            put("vivomarket", "com.bbk.appstore");
            put("vivogame", "com.vivo.game");
        }
    };

    private PackageInfo packageInfo;

    /**
     * Case-insensitive full match, so "JavaScript:void(0)" or an upper-case http url matches,
     * while an intent: url does not; matching urls are left for the WebView to load itself.
     */
    public static Pattern urlSchemePattern =
            Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * Returns the package mapped to the url's scheme, or null. A url with no scheme gives a null
     * key, which the map does not hold, and a parse failure is printed and also yields null.
     */
    protected String getSchemePackage(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            HashMap<String, String> map = getSchemePackageMap();
            if (map.containsKey(scheme)) {
                return map.get(scheme);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null or empty input gives "". Otherwise UTF-8 form encoding is applied, so a space becomes
     * "+" and "/" becomes "%2F". If encoding throws, the input is returned unchanged.
     */
    public static String urlEncode(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Writes every request parameter as a separate name=value cookie. Nothing is written when
     * there is no web view, cookies are disabled on it, or there is no context.
     */
    public void syncCookies(String url) {
        if (webView == null || !webView.isEnableCookie() || context == null) {
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            String schemePrefix = uri.getScheme();
            String host = uri.getHost();
            if (!TextUtils.isEmpty(schemePrefix) && !TextUtils.isEmpty(host)) {
                // Cuts the url to scheme, "://" and host, dropping any path, port or query, so the
                // cookies are set for the whole origin rather than one page.
                url = schemePrefix + "://" + Uri.parse(url).getHost();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The sync manager is created before the cookie manager is used; flush then writes the
        // cookies to persistent storage.
        CookieSyncManager.createInstance(context);
        CookieManager manager = CookieManager.getInstance();
        HashMap<String, String> cookies = buildRequestParams();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            manager.setCookie(url, entry.getKey() + "=" + entry.getValue());
        }
        manager.flush();
    }

    /**
     * Hook checked after onBeforeStartActivity; returning false makes shouldOverrideUrlLoading
     * return false without launching anything.
     */
    protected boolean shouldStartActivity(Intent intent) {
        return true;
    }

    /**
     * Hook that lets a subclass adjust the intent (flags, extras, package) just before the launch
     * decision.
     */
    protected void onBeforeStartActivity(String url, Intent intent) {}

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        WebViewLog.logError("HtmlWebViewClient", "onReceivedError, errorCode = " + errorCode);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * False when there is no handler; otherwise the handler's own readiness.
     */
    protected boolean isJsHandlerReady() {
        return nativeHandler == null ? false : nativeHandler.isReady();
    }

    /**
     * createNativeHandler runs here, before any subclass constructor body, so an override must not
     * depend on subclass fields. The handler receives the webView argument even though the field
     * is assigned only afterwards.
     */
    public BaseWebViewClient(Context context, JsBridge jsBridge, CommonWebView webView) {
        this.context = context;
        this.jsBridge = jsBridge;
        this.nativeHandler = createNativeHandler();
        this.nativeHandler.init(context, webView);
        this.nativeHandler.setJsBridge(jsBridge);
        this.webView = webView;
    }

    /**
     * Compresses into memory and returns a stream over the finished bytes. Closing a byte-array
     * output stream has no effect on those bytes, so the returned stream stays readable.
     */
    protected InputStream compressBitmap(Bitmap bitmap, int quality, String url) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(getCompressFormat(url), quality, outputStream);
        InputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    protected Bitmap.CompressFormat getCompressFormat(String url) {
        return Bitmap.CompressFormat.JPEG;
    }

    protected JsNativeHandler createNativeHandler() {
        return new JsNativeHandler() {
            @Override
            public void login(String args, String callbackName) {
                WebViewLog.logError("HtmlWebViewClient", "login not impl");
            }

            @Override
            public void share(String args, String callbackName) {
                WebViewLog.logError("HtmlWebViewClient", "share not impl");
            }

            @Override
            public void exit(String args, String callbackName) throws Exception {
                super.exit(args, callbackName);
            }
        };
    }

    public boolean isBridgeEnabled(WebView view) {
        return true;
    }

    /**
     * Runs only on API 21 and later. loadBitmapResource returns null by default, so unless a
     * subclass overrides it every request takes the default path.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A bitmap from the subclass is sent as a response with the mime type and encoding from
        // the hooks, compressed at quality 100.
        Bitmap bitmap = loadBitmapResource(request.getUrl().toString(),
                request.getMethod(), request.getRequestHeaders());
        if (bitmap != null) {
            String mimeType = getResponseMimeType(request.getUrl().toString(),
                    request.getMethod(), request.getRequestHeaders());
            String encoding = getResponseEncoding(request.getUrl().toString(),
                    request.getMethod(), request.getRequestHeaders());
            return new WebResourceResponse(mimeType, encoding,
                    compressBitmap(bitmap, 100, request.getUrl().toString()));
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    public void setRequestFilter(WebResourceFilter filter) {
        // no-op
    }

    protected Bitmap loadBitmapResource(String url, String method,
                                        Map<String, String> requestHeaders) {
        return null;
    }

    protected String getResponseEncoding(String url, String method,
                                         Map<String, String> requestHeaders) {
        return "utf-8";
    }

    protected String getResponseMimeType(String url, String method,
                                         Map<String, String> requestHeaders) {
        return "image/*";
    }


    /**
     * Returns true when the url was handled here (bridge call, activity launch, or no matching
     * activity) and false when the WebView should load it.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebViewLog.logDebug("HtmlWebViewClient", "commonWebView shouldOverrideUrlLoading " + url);
        // Bridge urls are handled only when a bridge exists and isBridgeEnabled allows it for this
        // view.
        if (jsBridge != null && BridgeUrlUtil.isBridgeUrl(url)
                && isBridgeEnabled(view)) {
            // On IllegalArgumentException the raw url is used; on any other exception uri stays
            // null, so the bridge step is skipped and the url goes on to the intent path.
            String uri = null;
            try {
                uri = URLDecoder.decode(url, "utf-8");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                uri = url;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // After the decoded command runs, the JavaScript message queue is fetched so that
            // messages queued by the page are picked up in the same pass.
            if (!TextUtils.isEmpty(uri)) {
                jsBridge.execute(uri);
                jsBridge.fetchJsMsgQueue();
                return true;
            }
        }
        // Cookies are synced for every url that is not consumed as a bridge call, including ones
        // the WebView will load itself.
        syncCookies(url);
        Intent intent = null;
        try {
            // Adding the browsable category and clearing component and selector leaves the system
            // to resolve the intent from its action and data alone. A url that cannot be parsed is
            // left to the WebView.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
        } catch (Exception e) {
            WebViewLog.logError("HtmlWebViewClient", "Bad URI " + url + ": " + e.getMessage());
            return false;
        }
        // Web and inline urls are checked only after parsing, so they are still refused by the
        // WebView if parsing throws.
        if (urlSchemePattern.matcher(url).matches()) {
            return false;
        }
        if (context == null) {
            return false;
        }
        // No resolvable activity returns true: the url is consumed and neither loaded nor
        // launched.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            return true;
        }

        try {
            // A mapped scheme pins the intent to its package and adds NEW_TASK unless that package
            // is this app. An unmapped scheme adds NEW_TASK only when the resolved activity
            // belongs to another package.
            String pkg = getSchemePackage(url);
            if (!TextUtils.isEmpty(pkg)) {
                if (!pkg.equals(context.getPackageName())) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                intent.setPackage(pkg);
            } else if (!context.getPackageName().equals(info.activityInfo.packageName)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            onBeforeStartActivity(url, intent);
            if (shouldStartActivity(intent)) {
                // Returns true even when no activity is available and nothing is launched.
                Activity activity = webView == null ? null : webView.getActivity();
                if (activity != null) {
                    activity.startActivity(intent);
                }
                return true;
            }
        } catch (Exception ex) {
            WebViewLog.logInfo("HtmlWebViewClient", "cannot start activity");
            return false;
        }
        return false;
    }

    protected HashMap<String, String> getSchemePackageMap() {
        return schemePackageMap;
    }

    public abstract String getImei();

    public abstract String getUserId();

    public abstract String getRegion();

    public abstract String getPlatform();

    public abstract boolean isAvailable();

    public abstract String getOpenId();

    public String getVaid() {
        return "";
    }

    public String getAaid() {
        return "";
    }

    public String getOaid() {
        return "";
    }

    /**
     * Looked up lazily and cached with its activities. If the lookup fails, the field stays null
     * and the next call tries again.
     */
    public PackageInfo getPackageInfo() {
        if (packageInfo == null && context != null) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return packageInfo;
    }

    /**
     * Calls a public method of the handler by name, taking (args, callback). A null or empty
     * callback becomes "".
     */
    protected Object invokeNativeHandler(String funcName, String args, String funcCallback) {
        if (nativeHandler == null) {
            return null;
        }
        try {
            if (TextUtils.isEmpty(funcCallback)) {
                funcCallback = "";
            }
            // getMethod also finds public methods inherited from JsNativeHandler, so names
            // declared only on the base type can be reached too.
            Method method = nativeHandler.getClass().getMethod(funcName, String.class, String.class);
            return method.invoke(nativeHandler, args, funcCallback);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as an unknown name or an exception thrown by the target, is
            // reported to the callback as a failed result carrying the exception message.
            nativeHandler.notifyResult(false, e.getMessage(), funcCallback);
            return null;
        }
    }

    public abstract String getSignature(HashMap<String, String> stringHashMap);

    /**
     * Collects device, app and account values under "vvc_" keys. These become cookies in
     * syncCookies. Most values are URL-encoded. vvc_u and the three advertising ids are stored as
     * returned.
     */
    protected HashMap<String, String> buildRequestParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        String imei = getImei();
        String model = Build.MODEL;
        long currentTime = SystemClock.elapsedRealtime();
        PackageInfo info = getPackageInfo();
        params.put("vvc_model", urlEncode(model));
        params.put("vvc_elapsedtime", urlEncode(String.valueOf(currentTime)));
        params.put("vvc_imei", urlEncode(imei));
        params.put("vvc_u", getUserId());
        params.put("vvc_openid", urlEncode(getOpenId()));
        params.put("vvc_r", urlEncode(getRegion()));
        int sdkVersion = Build.VERSION.SDK_INT;
        params.put("vvc_oaid", getOaid());
        params.put("vvc_aaid", getAaid());
        params.put("vvc_vaid", getVaid());
        // The signature is computed from the map as filled so far, so it covers only the entries
        // above. The app, OS, platform and status entries added below are not part of it.
        params.put("vvc_s", getSignature(params));
        params.put("vvc_app_version", info == null ? ""
                : String.valueOf(info.versionCode));
        params.put("vvc_pn", urlEncode(context == null ? "" : context.getPackageName()));
        params.put("vvc_an", urlEncode(Build.VERSION.RELEASE));
        params.put("vvc_ac", info == null ? "" : String.valueOf(info.versionCode));
        params.put("vvc_av", String.valueOf(sdkVersion));
        params.put("vvc_p", urlEncode(getPlatform()));
        params.put("vvc_status",isAvailable() ? "1" : "0");
        Map<String, String> extraParams = getExtraParams();
        // Added last, so an extra entry with an existing key replaces the built value, vvc_s
        // included.
        params.putAll(extraParams);
        return params;
    }

    protected Map<String, String> getExtraParams() {
        return Collections.emptyMap();
    }
}
