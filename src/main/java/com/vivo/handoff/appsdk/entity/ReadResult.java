package com.vivo.handoff.appsdk.entity;

/**
 * Where read data came from: the sending device and app, and the read's code (0 read).
 */
public final class ReadResult {
    public final String deviceId;
    public final String appId;
    public final int code;

    public ReadResult(String deviceId, String appId, int code) {
        this.deviceId = deviceId;
        this.appId = appId;
        this.code = code;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "ReadResult{dd='" + deviceId + "', appId='" + appId + "', code=" + code + '}';
    }
}
