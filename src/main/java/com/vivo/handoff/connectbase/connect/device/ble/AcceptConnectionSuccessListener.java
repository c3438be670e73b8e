/*
 * Logs that the connect client accepted an incoming connection; it has no state and changes
 * nothing in BleConnectImpl.
 */
package com.vivo.handoff.connectbase.connect.device.ble;

import app.errlog.AppLogger;

import com.vivo.connect.tasks.OnSuccessListener;

public final class AcceptConnectionSuccessListener implements OnSuccessListener<Void> {
    @Override
    public void onSuccess(Void aVoid) {
        AppLogger.d(BleConnectImpl.TAG, "onConnectionInitiated acceptConnection success--->");
    }
}
