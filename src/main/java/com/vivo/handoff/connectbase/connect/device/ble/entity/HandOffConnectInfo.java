package com.vivo.handoff.connectbase.connect.device.ble.entity;

import com.vivo.handoff.util.ObjectUtils;

/**
 * What a link event tells of a device: its id, name and MAC address, and the event's code (0 a
 * connection, 100xx an error or disconnect).
 */
public final class HandOffConnectInfo {
    public final String deviceId;
    public final String deviceName;
    public final String macAddress;
    public final int code;

    public HandOffConnectInfo(String deviceId, String deviceName, String macAddress, int code) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.macAddress = macAddress;
        this.code = code;
    }

    @Override
    public String toString() {
        return "HandOffConnectInfo{" +
                "dd='" + deviceId + '\'' +
                ", deviceName='" + ObjectUtils.judgeCurrentObject(deviceName) + '\'' +
                ", macAddress='" + ObjectUtils.judgeCurrentObject(macAddress) + '\'' +
                ", code=" + code +
                '}';
    }
}
