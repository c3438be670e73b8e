/*
 * Link operations that one proxy offers for its devices; DeviceCache binds each device to one
 * handler, and tasks reach it through the device. openFileChannel reports through an OpCallback,
 * after which sendFile may run, as FileSendTask does.
 */
package com.vivo.vsync.sdk.device;

import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.channel.OpCallback;
import com.vivo.vsync.sdk.channel.ProcessData;
import com.vivo.vsync.sdk.channel.ProcessFile;
import com.vivo.vsync.sdk.channel.RemoteInfo;

/**
 * A proxy that carries a device's link: connect, send and receive data and files.
 */
public interface IDataHandler {
    void registerCallback(LinkCallback linkCallback);

    ConnState connectSync(IDevice device, String extra);

    String getBaseServiceId();

    String getMyDeviceId();

    void disconnectDevice(IDevice device);

    ErrorCode sendData(RemoteInfo remoteInfo, ProcessData processData);

    void onReceiveData(RemoteInfo remoteInfo, byte[] data);

    ErrorCode release();

    ErrorCode sendFile(RemoteInfo remoteInfo, ProcessFile processFile);

    void openFileChannel(IDevice device, OpCallback callback);
}
