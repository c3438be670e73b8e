package com.vivo.vsync.sdk;

import com.vivo.vsync.sdk.data.Response;

/**
 * Answer to IClient.callAsync: the remote's Response, or one carrying the error code.
 */
public interface Callback {
    void onResponse(Response response);
}
