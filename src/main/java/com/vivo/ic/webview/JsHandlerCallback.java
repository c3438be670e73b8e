package com.vivo.ic.webview;

/**
 * A native callback that a {@link JsBridge} keeps under a callback id for the page's script.
 */
public interface JsHandlerCallback {
}
