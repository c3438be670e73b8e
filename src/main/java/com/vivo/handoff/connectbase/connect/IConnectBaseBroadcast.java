package com.vivo.handoff.connectbase.connect;

import com.vivo.handoff.connectbase.connect.device.ble.IBleConnect;

/**
 * A service another device broadcasts, found by a scan: accept links with it over BLE, refuse
 * drops its links.
 */
public interface IConnectBaseBroadcast {
    void accept(IBleConnect.BroadcastCallback callback);

    void refuse(int errorId, String errorMsg);
}
