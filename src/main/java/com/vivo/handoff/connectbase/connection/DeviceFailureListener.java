/*
 * Failure callback for a WLAN connect attempt on one WlanConnectImpl: it logs the target device id
 * and the error message, then clears that device's connectingFlag.
 */
package com.vivo.handoff.connectbase.connection;

import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.handoff.connectbase.connect.device.wlan.WlanConnectImpl;

public final class DeviceFailureListener implements OnFailureListener {
    public final WlanConnectImpl device;

    public DeviceFailureListener(WlanConnectImpl dev) {
        this.device = dev;
    }

    @Override // com.vivo.connect.tasks.OnFailureListener
    public final void onFailure(Exception exp) {
        // A null exception message is printed as "null" by String.format.
        WlanConnectImpl.log("doConnect ConnectClient.connect dd:%s failed. e:%s--->", this.device.targetDeviceId, exp.getMessage());
        // Clears the device's connectingFlag; DeviceSuccessListener never touches it.
        this.device.connectingFlag.set(false);
    }
}
