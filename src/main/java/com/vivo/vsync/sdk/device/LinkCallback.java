/*
 * Declares the callbacks that bring several kinds of event to the device manager: connection
 * progress (connecting, connected, disconnected with error code and action), device presence
 * (online, offline, lost), scan results, intercepted connects, dock pull-ups and account changes.
 */
package com.vivo.vsync.sdk.device;

import com.vivo.vsync.sdk.ErrorCode;

/**
 * Events of the proxies to the device manager.
 */
public interface LinkCallback {
    void onAppPullUpByDock();

    void onDeviceConnected(IDevice device, ConnAction action);

    void onDeviceConnecting(IDevice device, ConnAction action);

    void onDeviceDisConnected(IDevice device, ErrorCode errorCode, ConnAction action);

    void onDeviceLost(IDevice device);

    void onDeviceOffline(IDevice device);

    void onDeviceOnline(IDevice device);

    void onInterceptConnect(IDevice device);

    void onScanCallback(IDevice device, VScanInfo info);

    void onAccountChange();
}
