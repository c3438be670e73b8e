/*
 * Empty marker interface; implementers take on no methods through it.
 */
package com.vivo.ic.webview;

public interface WebViewCallback {

}
