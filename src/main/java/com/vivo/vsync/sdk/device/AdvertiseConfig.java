/*
 * Settings for a Bluetooth advertisement: which service id to advertise, a timeout, and whether
 * advertising may continue while the screen is off.
 */
package com.vivo.vsync.sdk.device;

/**
 * 蓝牙广播定式化结构体
 */
public class AdvertiseConfig {

    public String serviceId;

    public long timeout;

    public boolean screenOffEnable;

    @Override
    public String toString() {
        return "AdvertiseConfig{" +
                "serviceId='" + serviceId + '\'' +
                ", timeout=" + timeout +
                ", screenOffEnable=" + screenOffEnable +
                '}';
    }
}
