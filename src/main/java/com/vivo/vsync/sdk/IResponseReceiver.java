package com.vivo.vsync.sdk;

import com.vivo.vsync.sdk.data.Response;

/**
 * Receives the Responses that arrive over the link.
 */
public interface IResponseReceiver {
    void onReceiveData(Response response);
}
