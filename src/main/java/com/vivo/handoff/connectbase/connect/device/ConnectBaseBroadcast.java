/*
 * Represents one scanned device's incoming BLE request. `accept` and `refuse` hand this object to
 * the `BleManager` singleton. The device control is resolved lazily on first request. It reuses
 * the `ConnectBaseDeviceManager`'s already-connected BLE control for the scan's device id, or
 * otherwise asks that manager to provide a new control from the scan info and context.
 */
package com.vivo.handoff.connectbase.connect.device;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vivo.connect.discovery.ScanInfo;
import com.vivo.handoff.connectbase.connect.BleManager;
import com.vivo.handoff.connectbase.connect.IConnectBaseBroadcast;
import com.vivo.handoff.connectbase.connect.device.ble.IBleConnect;

public class ConnectBaseBroadcast implements IConnectBaseBroadcast {
    public ConnectBaseDeviceControl connectBaseDevice;
    public ScanInfo scanInfo;
    public Context context;
    public ConnectBaseBroadcast(ScanInfo scanInfo, Context context) {
        this.scanInfo = scanInfo;
        this.context = context;
    }

    @Override
    public void accept(IBleConnect.BroadcastCallback callback) {

        BleManager.getInstance().acceptBleConnect(this, callback);
    }

    /**
     * Synchronized so that concurrent first calls resolve and cache a single control. The method
     * returns null, and retries on the next call, while `scanInfo` is null. Once a control is
     * cached, it is returned unchanged until `setConnectBaseDevice` replaces it.
     */
    public synchronized ConnectBaseDeviceControl getConnectBaseDevice() {
        if (connectBaseDevice == null) {
            if (scanInfo != null) {
                String deviceId = scanInfo.getDeviceId();
                ConnectBaseDeviceControl controlByDeviceId = ConnectBaseDeviceManager.getInstance()
                        .getConnectedBleDevice(deviceId);
                if (controlByDeviceId == null) {
                    controlByDeviceId = ConnectBaseDeviceManager.getInstance()
                            .providerScanDeviceControl(context, scanInfo);
                }
                connectBaseDevice = controlByDeviceId;
            }
        }

        return connectBaseDevice;
    }

    @Override
    public void refuse(int errorId, String errorMsg) {
        BleManager.getInstance().refuseBleConnect(this, errorId, errorMsg);
    }

    /**
     * Bypasses the lazy lookup. Passing null makes the next `getConnectBaseDevice` call resolve
     * again from the scan info.
     */
    public void setConnectBaseDevice(ConnectBaseDeviceControl connectBaseDevice) {
        this.connectBaseDevice = connectBaseDevice;
    }

    @NonNull
    @Override
    public String toString() {
        return "ConnectBaseBroadcast{" +
                "mConnectBaseDevice=" + connectBaseDevice +
                ", mScanInfo=" + scanInfo +
                ", mContext=" + context +
                '}';
    }
}
