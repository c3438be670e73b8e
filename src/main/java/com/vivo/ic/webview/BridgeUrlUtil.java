package com.vivo.ic.webview;

import java.util.Locale;

/**
 * Tells the page's calls to native code apart from the URLs it navigates to.
 */
public class BridgeUrlUtil {

    private static final String BRIDGE_SCHEME = "jsbridge://";

    public static boolean isBridgeUrl(String url) {
        return url != null && url.toLowerCase(Locale.ROOT).startsWith(BRIDGE_SCHEME);
    }
}
