package com.vivo.handoff.connectbase.connect.device.ble;

import app.errlog.AppLogger;

import com.vivo.connect.tasks.OnSuccessListener;

/**
 * Success callback for startAdvertising; it only logs, since the flag was already set.
 */
public final class BroadcastSuccessListener implements OnSuccessListener<Void> {
    @Override
    public void onSuccess(Void aVoid) {
        AppLogger.d(BleConnectImpl.TAG, "mIBLEConnect.startBroadcast success.");
    }
}
