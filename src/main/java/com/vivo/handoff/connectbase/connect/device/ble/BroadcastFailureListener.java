/*
 * Handles failure of the startAdvertising task begun by BleBroadcastConnectImpl.startBroadcast. It
 * logs the exception and clears both the requested and broadcasting flags, so the next
 * startBroadcast restarts at once instead of waiting out the 3-second window. It then reports
 * error 10004 for the instance's last device id.
 */
package com.vivo.handoff.connectbase.connect.device.ble;

import com.vivo.connect.tasks.OnFailureListener;

import app.errlog.AppLogger;

public final class BroadcastFailureListener implements OnFailureListener {

    public final BleBroadcastConnectImpl broadcastImpl;

    public BroadcastFailureListener(BleBroadcastConnectImpl broadcastImpl) {
        this.broadcastImpl = broadcastImpl;
    }

    @Override
    public final void onFailure(Exception e) {
        AppLogger.debugThrowable("TestLaunch_BleBroadcastConnectImpl",
                "mIBLEConnect.startBroadcast failed; e:",
                e);
        BleBroadcastConnectImpl.clearBroadcastRequested(broadcastImpl);
        BleBroadcastConnectImpl.setBroadcasting(broadcastImpl, false);
        BleBroadcastConnectImpl.notifyBroadcastFailure(broadcastImpl,
                BleBroadcastConnectImpl.getLastDeviceId(broadcastImpl));
    }

}
