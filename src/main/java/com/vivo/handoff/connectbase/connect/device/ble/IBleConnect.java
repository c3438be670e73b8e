/*
 * Contract for one device's BLE link: state queries, connecting and disconnecting, scanning,
 * advertising a handoff request, releasing, and access to its I/O control. BroadcastCallback
 * reports advertising start, stop and errors to the caller.
 */
package com.vivo.handoff.connectbase.connect.device.ble;

import androidx.annotation.Nullable;

import com.vivo.connect.discovery.ScanCallback;
import com.vivo.handoff.connectbase.listener.ConnectResultListener;
import com.vivo.handoff.connectbase.connect.device.ble.entity.RequestHandOffParams;
import com.vivo.handoff.connectbase.connect.device.io.IBleIoControl;

public interface IBleConnect {
    int TYPE_REQUEST_HANDOFF = 0xF1;


    boolean isConnecting();

    boolean isConnected();

    boolean isScanning();

    boolean isBroadcast();

    void connect(@Nullable BroadcastCallback connectResultCallback);

    void disConnect();

    void startScan(ScanCallback scanCallback);

    void cancelScan();

    void startBroadcast(int type, RequestHandOffParams requestHandOffParams, BroadcastCallback broadcastCallback);

    void cancelBroadcast();

    void release();

    /**
     * May return null, so callers must check before using the I/O control.
     */
    @Nullable
    IBleIoControl getIoControl();

    void setConnectResultLister(ConnectResultListener connectResultListener);

    /**
     * In BleBroadcastConnectImpl, the only method called is onBroadcastError, through reportError,
     * whatever the error code.
     */
    interface BroadcastCallback {
        void onBroadcastStarted();

        void onBroadcastStopped();

        void onBroadcastError();
    }
}
