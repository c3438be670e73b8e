package com.vivo.handoff.appsdk.listener;

import com.vivo.handoff.service.aidl.HandoffDevice;

import java.util.List;

/**
 * Hears other devices coming online or going offline, and the whole online list changing.
 */
public interface RemoteDeviceOnlineStatusListener {
    void onRemoteDeviceOnlineListChange(List<HandoffDevice> devices);

    void onRemoteDeviceOnlineStatusChange(String deviceId, boolean online, HandoffDevice device);
}
