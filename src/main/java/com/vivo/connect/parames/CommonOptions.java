package com.vivo.connect.parames;

/**
 * Names a link (service and device) in the calls that take options; sent to the service as JSON.
 */
public class CommonOptions {

    private String serviceId;
    private String deviceId;

    public CommonOptions(String serviceId, String deviceId) {
        this.serviceId = serviceId;
        this.deviceId = deviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "CommonOptions{serviceId=" + serviceId + ", deviceId=" + deviceId + "}";
    }
}
