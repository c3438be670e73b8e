/*
 * Declares what a hand-off app manager must provide: per-device data I/O controls, the Wi-Fi P2P
 * device control, online/offline/connect-failure events for apps and devices, and per-app
 * listeners keyed by hand-off app id. AppConnectListener reports the device online before the app.
 */
package com.vivo.handoff.appsdk.control;

import android.content.Context;

import androidx.annotation.Nullable;

import com.vivo.handoff.appsdk.device.io.IDataIoControl;
import com.vivo.handoff.appsdk.listener.AppHandOffListener;
import com.vivo.handoff.connectbase.connect.device.IDeviceControl;
import com.vivo.handoff.service.aidl.HandoffDevice;

import java.util.List;

public interface HandOffAppController {

    /**
     * Returns null when no I/O control is registered for the device id, so callers in this package
     * check before use.
     */
    @Nullable
    IDataIoControl getHandOffAppIoControlByDeviceId(String deviceId);

    List<IDataIoControl> getAllHandOffAppIoControl();

    @Nullable IDeviceControl getWiFip2pControl();

    void onHandOffAppOnline(String deviceId, String handOffAppId);

    void onHandOffAppConnectFailed(String deviceId, String handOffAppId, int errorCode, String errorStr);

    void onHandOffAppOffline(String deviceId, String handOffAppId, int errorCode, String errorStr);

    void onHandOffDeviceOnline(Context context, HandoffDevice handoffDevice, String handOffAppId, String usealePakageAppid);

    void onHandOffDeviceOffline(HandoffDevice handoffDevice);

    void addAppOnlineListener(String handOffAppId, AppHandOffListener onlineListener);

    void removeAppOnlineListener(String handOffAppId);

}
