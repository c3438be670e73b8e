package com.vivo.vsync.sdk;

import com.vivo.vsync.sdk.data.Notification;
import com.vivo.vsync.sdk.data.Request;

/**
 * Receives the Requests and Notifications of remote devices, and the link's own Notifications
 * (ACTION_INIT_SUCCESS, ACTION_DEVICE_FOUND, ACTION_DEVICE_DYNAMIC, ...).
 */
public interface IDataReceiver {
    void onReceiveRequest(Request request);

    void onReceiveNotification(Notification notification);
}
