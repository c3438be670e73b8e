/*
 * Logs, together with the given device ID, that accepting an incoming connection succeeded; it
 * changes no connection state.
 */
package com.vivo.handoff.connectbase.connect.device.wifip2p;

import com.vivo.connect.tasks.OnSuccessListener;

import app.errlog.AppLogger;

public final class AcceptSuccessListener implements OnSuccessListener<Void> {
    private final String deviceId;

    public AcceptSuccessListener(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void onSuccess(Void aVoid) {
        AppLogger.debug("WiFip2p_Connect", String.format("WiFip2pConnectImpl " +
                "onConnectionInitiated ConnectClient.acceptConnection dd:%s success", deviceId));
    }
}
