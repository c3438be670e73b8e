/*
 * Receives the hand-off service's app connection callbacks for one app id and forwards them to the
 * HandOffAppManager singleton. Each callback is dropped when the manager is not initialised. On a
 * connection it registers the remote device, attaches the stored Wi-Fi P2P connect callback to the
 * manager's Wi-Fi P2P control when one exists, and only then reports the app online.
 */
package com.vivo.handoff.appsdk.receiver;

import android.content.Context;
import android.os.RemoteException;

import com.vivo.handoff.IAppConnectedListener;
import com.vivo.handoff.appsdk.device.io.HandOffAppManager;
import com.vivo.handoff.connectbase.connect.device.IDeviceControl;
import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;
import com.vivo.handoff.service.aidl.HandoffDevice;

import app.log.Logger;

public class AppConnectListener extends IAppConnectedListener.Stub {
    public static final String TAG = "AppConnectListener";
    public final String appId;
    public final Context context;
    /**
     * Attached to the Wi-Fi P2P control on each successful app connection, not at construction.
     */
    public final IWiFip2pConnect.ConnectWiFip2pCallBack connectCallback;

    public AppConnectListener(Context context, String appId, IWiFip2pConnect.ConnectWiFip2pCallBack connectCallBack) {
        this.context = context;
        this.appId = appId;
        this.connectCallback = connectCallBack;
    }

    @Override
    public void onAppConnectFail(String appId, String deviceId, int errorCode, String errorStr) throws RemoteException {
        log("AppConnectListener onAppConnectFail dd:%s appId:%s errorCode:%s errorStr:%s", deviceId, appId, errorCode, errorStr);
        if (HandOffAppManager.isInited()) {
            HandOffAppManager.getInstance().onHandOffAppConnectFailed(deviceId, appId, errorCode, errorStr);
        }
    }

    @Override
    public void onAppConnected(String appId, String deviceId) throws RemoteException {
        log("AppConnectListener onAppConnected dd:%s appId:%s", deviceId, appId);
        if (HandOffAppManager.isInited()) {
            final HandoffDevice device = new HandoffDevice();
            device.deviceId = deviceId;
            HandOffAppManager.getInstance().onHandOffDeviceOnline(context, device, appId, this.appId);
            IDeviceControl iDeviceControl = HandOffAppManager.getInstance().getWiFip2pControl();
            if (iDeviceControl != null) {
                log("AppConnectListener onAppConnected dd:%s iDeviceControl.setConnectCallback(mWiFIConnectCallBack)", deviceId);
                iDeviceControl.setConnectCallback(connectCallback);
            }
            HandOffAppManager.getInstance().onHandOffAppOnline(deviceId, appId);
        }
    }

    @Override
    public void onAppDisconnected(String appId, String deviceId, int errorCode, String errorStr) throws RemoteException {
        log("AppConnectListener onAppDisconnected dd:%s appId:%s errorCode:%s errorStr:%s", deviceId, appId, errorCode, errorStr);
        if (HandOffAppManager.isInited()) {
            HandOffAppManager.getInstance().onHandOffAppOffline(deviceId, appId, errorCode, errorStr);
        }
    }

    public final void log(String format, Object... args) {
        Logger.error(TAG, String.format(format, args));
    }
}
