package com.vivo.handoff.appsdk.entity;

import com.vivo.handoff.appsdk.device.io.IDataIoControl;
import com.vivo.handoff.service.aidl.HandoffDevice;

/**
 * A hand-off app's connection with a device: the ids, the data channel (null when the app went
 * offline or failed to connect) and the device as the service knows it.
 */
public final class AppHandOffInfo {
    public final String deviceId;
    public final String appId;
    public final IDataIoControl dataIoControl;
    public final HandoffDevice handoffDevice;

    public AppHandOffInfo(String deviceId, String appId, IDataIoControl dataIoControl, HandoffDevice handoffDevice) {
        this.deviceId = deviceId;
        this.appId = appId;
        this.dataIoControl = dataIoControl;
        this.handoffDevice = handoffDevice;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public IDataIoControl getDataIoControl() {
        return dataIoControl;
    }

    public HandoffDevice getHandoffDevice() {
        return handoffDevice;
    }

    @Override
    public String toString() {
        return "AppHandOffInfo{dd='" + deviceId + "', appId='" + appId + "', dataIoControl=" + dataIoControl
                + ", handoffDevice=" + handoffDevice + '}';
    }
}
