package com.vivo.ic.webview;

/**
 * web请求拦截
 */
public interface WebResourceFilter {
}
