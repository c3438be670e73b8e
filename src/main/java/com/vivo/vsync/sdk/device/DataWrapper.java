package com.vivo.vsync.sdk.device;

import com.vivo.vsync.sdk.channel.ProcessData;
import com.vivo.vsync.sdk.channel.RemoteInfo;

/**
 * A message queued for the writer thread, with its target.
 */
public class DataWrapper {
    public final RemoteInfo remoteInfo;
    public final ProcessData processData;

    public DataWrapper(RemoteInfo remoteInfo, ProcessData processData) {
        this.remoteInfo = remoteInfo;
        this.processData = processData;
    }
}
