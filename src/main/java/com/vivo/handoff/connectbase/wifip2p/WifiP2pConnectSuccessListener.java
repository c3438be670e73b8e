/*
 * Handles success of a Wi-Fi P2P connect task by only logging the device name, the target device
 * id and the service id.
 */
package com.vivo.handoff.connectbase.wifip2p;

import app.errlog.AppLogger;

import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.connectbase.connect.device.wifip2p.WiFip2pConnectImpl;

/**
 * wifip2p 连接成功回调
 */
public final class WifiP2pConnectSuccessListener implements OnSuccessListener<Void> {

    public final WiFip2pConnectImpl connectImpl;
    public final ConnectBaseDevice device;

    public WifiP2pConnectSuccessListener(WiFip2pConnectImpl connectImpl,
                                         ConnectBaseDevice device) {
        this.connectImpl = connectImpl;
        this.device = device;
    }

    @Override
    public void onSuccess(Void unused) {
        AppLogger.debug("WiFip2p_Connect", String.format(
                "WiFip2pConnectImpl mConnectClient.connect deviceName:%s dd:%s "
                        + "serviceId:%s success",
                device.getDeviceName(), connectImpl.getTargetDeviceId(),
                connectImpl.getServiceId()));
    }
}
