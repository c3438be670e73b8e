package com.vivo.handoff.appsdk.listener;

import com.vivo.handoff.appsdk.entity.AppHandOffInfo;

/**
 * Hears a hand-off app's connections with other devices, the dock's answers to hand-off requests
 * and the service dropping the app.
 */
public interface AppHandOffListener {
    void onAppConnected(AppHandOffInfo appHandOffInfo);

    void onAppDisconnected(AppHandOffInfo appHandOffInfo, int errorCode, String errorStr);

    void onAppConnectFailed(AppHandOffInfo appHandOffInfo, int errorCode, String errorStr);

    /**
     * dockStatus is 30100 (done), 30102 (not sent), 30106 (dock host unsupported) or 30107.
     */
    void onDockStatusListener(String dockDeviceId, int sequence, int dockStatus, String reasonStr);

    void onServiceDisconnectApp(int reason, String reasonStr);
}
