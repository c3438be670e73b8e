/*
 * Forwards Wi-Fi P2P connection callbacks to a WiFip2pConnectListener and prints any exception the
 * listener throws instead of propagating it. The device id in each callback is not used.
 */
package com.vivo.handoff.appsdk.wifip2p;

import com.vivo.handoff.appsdk.device.io.HandOffAppManager;
import com.vivo.handoff.appsdk.listener.WiFip2pConnectListener;
import com.vivo.handoff.connectbase.connect.device.IDeviceControl;
import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;

/**
 * @Package:com.vivo.handoff.appsdk.wifip2p.WiFip2pConnectCallbackWrapper
 */
public class WiFip2pConnectCallbackWrapper implements IWiFip2pConnect.ConnectWiFip2pCallBack {

    public final WiFip2pConnectListener listener;

    public WiFip2pConnectCallbackWrapper(WiFip2pConnectListener listener) {
        this.listener = listener;
    }


    @Override
    public void onConnected(String handoffDeviceId, String macAddress) {
        // The connection handed over belongs to the manager's current device, not to
        // handoffDeviceId. If that device has no control, null is passed. If the manager is not
        // initialized, the listener is not called.
        if (listener != null && HandOffAppManager.isInited()) {
            IDeviceControl deviceControl = HandOffAppManager.getInstance().getWiFip2pControl();
            IWiFip2pConnect wiFip2pConnect = deviceControl != null ? deviceControl.getWiFip2pConnect() : null;
            try {
                listener.onWiFip2pConnected(wiFip2pConnect);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectedFailed(String handoffDeviceId, int errorCode) {
        // Failures and disconnects are forwarded whether or not the manager is initialized.
        if (listener != null) {
            try {
                listener.onWiFip2pConnectFailed(errorCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDisconnected(String handoffDeviceId) {
        if (listener != null) {
            try {
                listener.onWiFip2pDisconnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
