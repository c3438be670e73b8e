package com.vivo.vsync.sdk.device;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Every remote device the proxies have met, by device id, each bound to the proxy that met it
 * first.
 */
public class DeviceCache {
    private static final DeviceCache INSTANCE = new DeviceCache();

    private final ConcurrentHashMap<String, IDevice> devices = new ConcurrentHashMap<>();

    public static DeviceCache getInstance() {
        return INSTANCE;
    }

    public IDevice getDeviceById(String deviceId) {
        return deviceId == null ? null : devices.get(deviceId);
    }

    public IDevice getOrCreateDevice(String deviceId, IDataHandler dataHandler) {
        return devices.computeIfAbsent(deviceId, id -> {
            ConnBaseDevice device = new ConnBaseDevice(id, dataHandler.getBaseServiceId());
            device.setDataHandler(dataHandler);
            return device;
        });
    }
}
