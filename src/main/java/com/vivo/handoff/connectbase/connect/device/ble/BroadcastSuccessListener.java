package com.vivo.handoff.connectbase.connect.device.ble;

import com.vivo.connect.tasks.OnSuccessListener;

import app.errlog.AppLogger;

/**
 * Success callback for startAdvertising. Built with no broadcast (BleConnectImpl) it only logs,
 * since the flag was already set; built for a BleBroadcastConnectImpl it also marks that one
 * broadcasting.
 */
public final class BroadcastSuccessListener implements
        OnSuccessListener<Void> {
    public final BleBroadcastConnectImpl broadcastImpl;

    public BroadcastSuccessListener() {
        this(null);
    }

    public BroadcastSuccessListener(BleBroadcastConnectImpl broadcastImpl) {
        this.broadcastImpl = broadcastImpl;
    }

    @Override
    public final void onSuccess(Void param) {
        if (broadcastImpl == null) {
            AppLogger.d(BleConnectImpl.TAG, "mIBLEConnect.startBroadcast success.");
            return;
        }
        AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                "mIBLEConnect.startBroadcast success----->");
        // Clearing the request flag first ends the 3-second skip window in startBroadcast, so the
        // next call restarts advertising.
        BleBroadcastConnectImpl.clearBroadcastRequested(broadcastImpl);
        BleBroadcastConnectImpl.setBroadcasting(broadcastImpl, true);
    }
}
