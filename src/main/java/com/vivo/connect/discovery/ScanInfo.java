/*
 * One scanned device. It has no setters and is built either by its constructor or by Gson from
 * JSON through ParamConverter.toEndpointInfo.
 */
package com.vivo.connect.discovery;

/**
 * A device found by a scan (JSON from the service).
 */
public class ScanInfo {

    private String deviceId;
    private String deviceName;
    @DeviceType
    private int deviceType;
    private String macAddress;

    public ScanInfo(String deviceId, String deviceName, @DeviceType int deviceType, String macAddress) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.macAddress = macAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @DeviceType
    public int getDeviceType() {
        return deviceType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public String toString() {
        // Leaves out macAddress, so logging a ScanInfo does not print the hardware address.
        return "ScanInfo{deviceId=" + deviceId + ", deviceName=" + deviceName + ", deviceType=" + deviceType + "}";
    }
}
