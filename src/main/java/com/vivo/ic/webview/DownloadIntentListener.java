/*
 * Opens each download url in whatever app handles ACTION_VIEW for it. It acts only when the url is
 * non-empty and the context is an Activity; a launch failure, such as no handler, is printed and
 * ignored.
 */
package com.vivo.ic.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.DownloadListener;

public class DownloadIntentListener implements DownloadListener {
    private Context context;

    public DownloadIntentListener(Context context) {
        this.context = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!TextUtils.isEmpty(url) && context instanceof Activity) {
            intent.setData(Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
