package com.vivo.handoff.appsdk.listener;

import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;

/**
 * Hears the Wi-Fi P2P link HandOffAppSdk.tryConnectWiFip2p opens: connected (with the link, or
 * null when the current device has none), failed with a code, or dropped.
 */
public interface WiFip2pConnectListener {
    void onWiFip2pConnected(IWiFip2pConnect wiFip2pConnect);

    void onWiFip2pConnectFailed(int errorCode);

    void onWiFip2pDisconnected();
}
