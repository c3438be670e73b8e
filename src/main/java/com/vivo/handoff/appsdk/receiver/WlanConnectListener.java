/*
 * Callbacks for Wi-Fi P2P disconnect and connect failure, plus WLAN connection injection.
 */
package com.vivo.handoff.appsdk.receiver;

import com.vivo.handoff.connectbase.connect.device.wlan.IWlanConnect;

public interface WlanConnectListener {
    void setWlanConnect(IWlanConnect iWlanConnect);

    void onWiFip2pDisconnected();

    void onWiFip2pConnectFailed(int errorCode);

}
