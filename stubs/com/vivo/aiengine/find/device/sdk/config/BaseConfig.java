package com.vivo.aiengine.find.device.sdk.config;

/**
 * Stand-in for the base of the device-finding engine's advertise configurations (com.vivo.aiengine
 * SDK, not available here): the settings each configuration carries, sent as JSON with it.
 */
public class BaseConfig {

    public boolean enable;
    public boolean needWakeUp;
    public String pkg;
    public boolean visible;
    public int rssi;
    public long version;

    public BaseConfig(boolean enable, boolean needWakeUp, String pkg, boolean visible, int rssi, long version) {
        this.enable = enable;
        this.needWakeUp = needWakeUp;
        this.pkg = pkg;
        this.visible = visible;
        this.rssi = rssi;
        this.version = version;
    }
}
