package com.vivo.vsync.sdk.channel;

/**
 * Where a message goes, or where it came from: a device id and the service on it.
 */
public class RemoteInfo {
    private String deviceId;
    private String serviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        return "RemoteInfo{deviceId='" + deviceId + "', serviceId='" + serviceId + "'}";
    }
}
