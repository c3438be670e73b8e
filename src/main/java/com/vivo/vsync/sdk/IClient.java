/*
 * A Request is answered either later through a Callback or by the returned Response; a
 * Notification gets no answer.
 */
package com.vivo.vsync.sdk;

import com.vivo.vsync.sdk.data.Notification;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;

/**
 * Sends messages to a remote device.
 */
public interface IClient {
    void callAsync(Request request, Callback callback);

    Response callSync(Request request);

    void notify(Notification notification);
}
