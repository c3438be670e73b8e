/*
 * Holds a found device's id and name as parcel data, set once in the constructor and read through
 * getters only.
 */
package com.vivo.vsync.sdk.device;

import com.vivo.vsync.sdk.data.IParcelData;

/**
 * What a scan tells of a found device.
 */
public class VScanInfo implements IParcelData {
    private String deviceId;
    private String deviceName;

    public VScanInfo(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getObjectName() {
        // Returns the runtime class's full name, so a subclass reports its own name; MessageUtil
        // puts this into ProcessData.className to rebuild the sub data on the receiving side.
        return getClass().getName();
    }

    @Override
    public String toString() {
        return "VScanInfo{deviceId='" + deviceId + "', deviceName='" + deviceName + "'}";
    }
}
