/*
 * Success callback for a WLAN connect request that only logs the target device id of the
 * WlanConnectImpl it was built with.
 */
package com.vivo.handoff.connectbase.connection;

import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.handoff.connectbase.connect.device.wlan.WlanConnectImpl;

public final class DeviceSuccessListener implements OnSuccessListener {
    public final WlanConnectImpl device;

    public DeviceSuccessListener(WlanConnectImpl dev) {
        this.device = dev;
    }

    @Override // com.vivo.connect.tasks.OnSuccessListener
    public final void onSuccess(Object obj) {
        WlanConnectImpl.log("doConnect ConnectClient.connect dd:%s success.--->", this.device.targetDeviceId);
    }
}
