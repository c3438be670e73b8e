/*
 * Handles failure of an outgoing connect task. It logs the error with the device name captured at
 * connect time and the owner's target id, then clears the owner's connecting flag so a new connect
 * can start. If the caller passed a listener, it reports code 10001 through onBroadcastError and
 * catches any exception the listener throws. The device used in the report is read again from the
 * device control when the failure happens.
 */
package com.vivo.handoff.connectbase.connect.device.ble;

import app.errlog.AppLogger;

import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.handoff.connectbase.connect.device.ble.entity.HandOffConnectInfo;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;

public final class ConnectFailureListener implements OnFailureListener {

    public final ConnectBaseDevice bleConnectInfo;
    public final IBleConnect.BroadcastCallback listener;
    public final BleConnectImpl bleConnectImpl;

    public ConnectFailureListener(BleConnectImpl bleConnectImpl, ConnectBaseDevice bleConnectInfo, IBleConnect.BroadcastCallback listener) {
        this.bleConnectInfo = bleConnectInfo;
        this.listener = listener;
        this.bleConnectImpl = bleConnectImpl;
    }

    @Override
    public void onFailure(Exception e) {
        AppLogger.e(BleConnectImpl.TAG, String.format("mConnectClient.connect deviceName:%s dd:%s failed; e:--->", bleConnectInfo.getDeviceName(), bleConnectImpl.targetDeviceId), e);
        bleConnectImpl.connecting.set(false);
        if (listener != null) {
            try {
                // Read at failure time, so the report reflects any device updates made since
                // connect was called.
                ConnectBaseDevice bleConnectInfo = bleConnectImpl.deviceControl.getConnectedDevice();
                new HandOffConnectInfo(bleConnectInfo.getDeviceId(), bleConnectInfo.getDeviceName(), bleConnectInfo.getMacAddress(),
                        10001);
                listener.onBroadcastError();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    }
}
