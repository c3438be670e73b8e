package com.vivo.handoff.connectbase.connect.device.ble;

import com.vivo.connect.tasks.OnSuccessListener;

import app.errlog.AppLogger;

public final class BroadcastSuccessListener implements
        OnSuccessListener<Void> {
    public final BleBroadcastConnectImpl broadcastImpl;

    public BroadcastSuccessListener(BleBroadcastConnectImpl broadcastImpl) {
        this.broadcastImpl = broadcastImpl;
    }

    @Override
    public final void onSuccess(Void param) {
        AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                "mIBLEConnect.startBroadcast success----->");
        // Clearing the request flag first ends the 3-second skip window in startBroadcast, so the
        // next call restarts advertising.
        BleBroadcastConnectImpl.clearBroadcastRequested(broadcastImpl);
        BleBroadcastConnectImpl.setBroadcasting(broadcastImpl, true);
    }
}
