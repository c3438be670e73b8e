/*
 * Contract for running bridge commands, calling JavaScript, and draining the page's message queue.
 */
package com.vivo.ic.webview;

public interface JsBridge {

    JsHandlerCallback getJavaHandlerCallBack(String callbackId);

    void execute(String command);

    void callJs(String callerName, JsHandlerCallback javaHandlerCallback, String callerValue);

    void fetchJsMsgQueue();
}
