package com.vivo.vsync.sdk.channel;

import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.device.AdvertiseConfig;
import com.vivo.vsync.sdk.device.IDevice;
import com.vivo.vsync.sdk.device.LinkCallback;

/**
 * The advertising side of the link: announces a service and answers connect requests.
 */
public interface IServerProxy {
    void registerCallback(LinkCallback linkCallback);

    void ensureConnect(IDevice device);

    void rejectConnect(IDevice device);

    ErrorCode startAdvertise(AdvertiseConfig advertiseConfig);

    void stopAdvertise(String serviceId);
}
