package com.vivo.handoff.appsdk.control;

import com.vivo.handoff.appsdk.device.io.IDataIoControl;
import com.vivo.handoff.service.aidl.HandoffDevice;
import com.vivo.handoff.service.aidl.HandoffMsg;

/**
 * Base of the data channels HandOffAppManager keeps per device. Setting the connected device
 * starts the channel's link (onDeviceConnected) and disconnecting ends it (onDeviceDisconnected);
 * the read hooks are for the channels that receive that way. Each hook does nothing here.
 */
public abstract class AppDataControl implements IDataIoControl {

    public void setConnectedDevice(HandoffDevice connectedDevice) {
        onDeviceConnected(connectedDevice);
    }

    public void disconnectDevice() {
        onDeviceDisconnected();
    }

    public void onDeviceConnected(HandoffDevice device) {
    }

    public void onDeviceDisconnected() {
    }

    public void onReadBytesData(byte[] bytes, String deviceId, String appId, long payloadId) {
    }

    /**
     * A message that came over the channel's own link.
     */
    public void onReadMessage(String appId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg, byte[] bytes) {
    }

    /**
     * A message that came through the hand-off service.
     */
    public void onReadMessage2(String appId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg, byte[] bytes) {
    }
}
