/*
 * Logs that the connect client accepted an outgoing connect request, using the device name
 * captured when connect ran and the owning BleConnectImpl's target id.
 */
package com.vivo.handoff.connectbase.connect.device.ble;

import app.errlog.AppLogger;

import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;

/**
 * Success callback for an outgoing connect; it only logs. connecting stays true until
 * handleConnectionResult handles the result.
 */
public final class ConnectSuccessListener implements OnSuccessListener<Void> {
    /**
     * Captured when the connect call starts; only its name is read, for the log.
     */
    public final ConnectBaseDevice bleConnectInfo;
    public final BleConnectImpl bleConnectImpl;

    public ConnectSuccessListener(BleConnectImpl bleConnectImpl, ConnectBaseDevice bleConnectInfo) {
        this.bleConnectInfo = bleConnectInfo;
        this.bleConnectImpl = bleConnectImpl;
    }

    @Override
    public void onSuccess(Void aVoid) {
        AppLogger.d(BleConnectImpl.TAG, String.format("mConnectClient.connect deviceName:%s dd:%s success--->", bleConnectInfo.getDeviceName(), bleConnectImpl.targetDeviceId));
    }
}
