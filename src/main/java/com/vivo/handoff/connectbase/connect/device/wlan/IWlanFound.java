/*
 * Defines WLAN discovery for handoff: scanning for nearby devices through a ScanCallback,
 * broadcasting this device with handoff request parameters, and holding the list of found
 * DeviceKeys. Two kinds of listener can be added and removed: one hears about each single device
 * found or lost, the other receives the whole list. The broadcast call also takes a
 * WlanConnectCallBack, which ties discovery to the connection outcomes of IWlanConnect.
 */
package com.vivo.handoff.connectbase.connect.device.wlan;

import androidx.annotation.NonNull;

import com.vivo.connect.discovery.ScanCallback;
import com.vivo.handoff.connectbase.connect.device.ble.entity.RequestHandOffParams;
import com.vivo.handoff.connectbase.model.DeviceKey;

import java.util.List;

public interface IWlanFound {
    void addOnFoundDeviceChangeListener(OnFoundDeviceChangeListener listener);

    void addOnFoundDeviceListChangeListener(OnFoundDeviceListChangeListener listener);

    void cancelBroadCast();

    void cancelScan();

    List<DeviceKey> getFoundWlanDevices();

    boolean isScan();

    void release();

    void removeOnFoundDeviceChangeListener(OnFoundDeviceChangeListener listener);

    void removeOnFoundDeviceListChangeListener(OnFoundDeviceListChangeListener listener);

    void startBroadCast(@NonNull RequestHandOffParams requestHandOffParams, IWlanConnect.WlanConnectCallBack wlanConnectCallBack);

    void startScan(ScanCallback scanCallback);

    public interface OnFoundDeviceChangeListener {
        void onFoundDevice(DeviceKey deviceKey);

        void onLoseDevice(DeviceKey deviceKey);
    }

    public interface OnFoundDeviceListChangeListener {
        void onFoundDeviceChanged(List<DeviceKey> list);
    }

}
