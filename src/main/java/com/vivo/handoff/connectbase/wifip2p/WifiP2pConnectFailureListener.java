/*
 * Handles failure of a Wi-Fi P2P connect task. It logs the exception with the device name, the
 * target device id and the service id, sets the connection's connecting state to false, and then
 * reports the failure for the target device through the connection.
 */
package com.vivo.handoff.connectbase.wifip2p;

import app.errlog.AppLogger;

import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.connectbase.connect.device.wifip2p.WiFip2pConnectImpl;

/**
 * wifip2p 连接失败回调
 */
public final class WifiP2pConnectFailureListener implements OnFailureListener {

  public final WiFip2pConnectImpl connectImpl;
  public final ConnectBaseDevice device;

  public WifiP2pConnectFailureListener(WiFip2pConnectImpl connectImpl,
      ConnectBaseDevice device) {
    this.connectImpl = connectImpl;
    this.device = device;
  }

  @Override
  public void onFailure(Exception e) {
    AppLogger.debugThrowable("WiFip2p_Connect", String.format(
        "WiFip2pConnectImpl mConnectClient.connect deviceName:%s dd:%s "
            + "serviceId:%s failed; e:",
        device.getDeviceName(), connectImpl.getTargetDeviceId(),
        connectImpl.getServiceId()), e);
    // The connecting state is set to false before the failure is reported, so code that reacts to
    // notifyConnectFailed already sees the connection as not connecting.
    connectImpl.getConnectingState().set(false);
    connectImpl.notifyConnectFailed(connectImpl.getTargetDeviceId());
  }
}
