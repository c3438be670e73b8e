package com.vivo.connect;

/**
 * Connection events of one service: a request (either side), its result, a lost channel and a
 * switched transfer layer.
 */
public interface ConnectionCallback {

    void onConnectionInitiated(String deviceId, ConnectionInfo connectionInfo);

    void onConnectionResult(String deviceId, ConnectionResult connectionResult);

    /**
     * @param dataAmount the channel that went down: 0 the base (BLE) link, 1 Wi-Fi P2P
     */
    void onDisconnected(String deviceId, int dataAmount);

    void onTransferLayerSwitched(String deviceId, SwitchLayerResult switchLayerResult);
}
