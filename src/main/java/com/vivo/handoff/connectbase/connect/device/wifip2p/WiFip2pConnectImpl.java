/*
 * Manages one Wi-Fi P2P connection to deviceControl's connected device for a single service ID,
 * and serves as the connect client's ConnectionCallback. connect records the request, starts the
 * result timeout and asks the client to connect. onConnectionInitiated creates the IoControl if
 * needed and accepts the link. onConnectionResult hands the result to the
 * WifiP2pConnectionResultWrapper. handleConnectionResult applies a result: on success it sets
 * connected, and in every case it notifies the weakly held ConnectWiFip2pCallBack and
 * ConnectBaseDeviceManager. Disconnect events reset the connecting, connected and connectRequested
 * flags and close the IoControl, while release drops deviceControl and the IoControl.
 */
package com.vivo.handoff.connectbase.connect.device.wifip2p;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.connect.ConnectOptions;
import com.vivo.connect.ConnectionCallback;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.SwitchLayerResult;
import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.handoff.connectbase.listener.ConnectResultListener;
import com.vivo.handoff.connectbase.wifip2p.WifiP2pConnectFailureListener;
import com.vivo.handoff.connectbase.wifip2p.WifiP2pConnectSuccessListener;
import com.vivo.handoff.connectbase.wifip2p.WifiP2pConnectionResultWrapper;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceManager;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.connectbase.connect.device.io.ConnectWiFip2pBaseIoControl;
import com.vivo.handoff.connectbase.connect.device.io.IWiFip2pIoControl;
import com.vivo.handoff.connectbase.tools.DeviceTools;

import app.errlog.AppLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wifi Direct连接
 */
public final class WiFip2pConnectImpl implements IWiFip2pConnect, ConnectionCallback{
    /**
     * 连接结果包装
     */
    public WifiP2pConnectionResultWrapper connectResultListener;
    /**
     * 底层服务ID
     */
    public final String serviceId;
    /**
     * 操控管理的设备
     */
    public final String targetDeviceId;

    /**
     * Created on the first initiation or successful result and passed to acceptConnection. It is
     * closed and set to null on disconnect and on release.
     */
    public ConnectWiFip2pBaseIoControl ioControl;

    public ConnectBaseDeviceControl deviceControl;

    /**
     * Set only by onWiFip2pConnected. Cleared by failure results and by disconnect events.
     */
    public final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Blocks overlapping connect calls. Cleared by every result, by an accept failure, by
     * disConnect and by disconnect events.
     */
    public final AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Saved from onConnectionInitiated so that handleConnectionResult can merge it with the result
     * into the device records.
     */
    public ConnectionInfo connectionInfo;

    public String remoteIpAddress;

    /**
     * Held weakly, so whoever owns the callback must keep its own reference. Once the callback is
     * collected, every notification in this class is skipped.
     */
    public WeakReference<ConnectWiFip2pCallBack> callback = new WeakReference<>(null);

    /**
     * Set by connect() and cleared on disconnect. While it is false or no connect() is in progress,
     * an incoming initiation came without a pending local request, so onConnectionInitiated starts
     * the result timeout itself.
     */
    public Boolean connectRequested = false;

    public WiFip2pConnectImpl(@NonNull ConnectBaseDeviceControl deviceControl, String serviceId) {
        this.deviceControl = deviceControl;
        this.serviceId = serviceId;
        // The target device is read once, at construction, and used for every connect, disconnect
        // and failure report.
        this.targetDeviceId = deviceControl.getConnectedDeviceId();
    }

    @Override
    public synchronized void connect(@Nullable ConnectWiFip2pCallBack callBack) {
        // connectRequested is set before the early returns, so even a call made while already
        // connected or connecting records the request.
        connectRequested = true;
        if (connected.get()) {
            return;
        }
        if (connecting.get()) {
            return;
        }
        AppLogger.info("WiFip2p_Connect", "WiFip2pConnectImpl.connect-----> this:" +
                super.toString());
        // Because connect is synchronized and connecting is set before the asynchronous client
        // call, a second connect made before the result arrives returns early.
        connecting.set(true);
        //保存回调
        callback = new WeakReference<>(callBack);
        // getConnectedDevice must return non-null here, because its device name is read for the
        // log line and the device is passed to both task listeners.
        ConnectBaseDevice connectBaseDevice = deviceControl.getConnectedDevice();
        AppLogger.debug("WiFip2p_Connect", String.format("WiFip2pConnectImpl " +
                "mConnectClient.connect deviceName:%s dd:%s serviceId:%s", connectBaseDevice.getDeviceName(),
                targetDeviceId, serviceId));
        // The options carry transfer mode 0, data amount 1 and this instance's serviceId. The same
        // serviceId later scopes disconnect and the callback registration.
        ConnectOptions connectOptions = new ConnectOptions.Builder().setTransferMode(0).setDataAmount(1).setServiceId(serviceId).build();
        // The timeout starts before the client call, so it also covers the time until the connect
        // task settles.
        if (connectResultListener != null) {
            connectResultListener.startTimeout();
        }
        // This instance is passed as the ConnectionCallback, so initiation, result, disconnect and
        // layer-switch events for this connection come back to the methods below.
        deviceControl.getConnectClient()
                .connect(DeviceTools.getDeviceName(), targetDeviceId, connectOptions, this)
                .addOnSuccessListener(new WifiP2pConnectSuccessListener(this, connectBaseDevice))
                .addOnFailureListener(new WifiP2pConnectFailureListener(this, connectBaseDevice));
    }

    /**
     * WiFi 连接初始化回调
     */
    @Override
    public void onConnectionInitiated(@NonNull String dd, @NonNull ConnectionInfo info) {
        AppLogger.info("WiFip2p_Connect",
                String.format("WiFip2pConnectImpl " +
                                "onConnectionInitiated dd:%s mWiFiIoControl:%s---> this:%s",
                        dd, ioControl, super.toString()));
        // Example: a peer-started connection with connectRequested false starts the timeout here.
        // After a local connect() with connecting true, connect() has already started the timeout
        // and it is not started again.
        if (!connectRequested || !connecting.get()) {
            if (connectResultListener != null) {
                connectResultListener.startTimeout();
            }
        }
        // An existing IoControl is reused, so a repeated initiation keeps the same instance.
        if (ioControl == null) {
            ioControl = new ConnectWiFip2pBaseIoControl(deviceControl, serviceId);
        }
        connectionInfo = info;
        AppLogger.debug("WiFip2p_Connect",
                String.format(
                        "WiFip2pConnectImpl onConnectionInitiated " +
                                "ConnectClient.acceptConnection dd:%s mWiFiIoControl:%s " +
                                "WiFiConnect:%s--->",
                        dd, ioControl, this));
        deviceControl.getConnectClient()
                .acceptConnection(serviceId, dd, ioControl)
                .addOnSuccessListener(new AcceptSuccessListener(dd))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AppLogger.debugThrowable("WiFip2p_Connect",
                                String.format(
                                        "WiFip2pConnectImpl " +
                                                "onConnectionInitiated " +
                                                "ConnectClient.acceptConnection dd:%s failed; e:",
                                        dd), e);
                        // connecting is cleared so a later connect() is not blocked. The failure
                        // is reported against targetDeviceId rather than dd, using
                        // notifyConnectFailed's fixed status code.
                        connecting.set(false);
                        notifyConnectFailed(targetDeviceId);
                    }
                });
    }

    /**
     * 连接结果回调
     */
    @Override
    public void onConnectionResult(@NonNull String dd, @NonNull ConnectionResult result) {
        AppLogger.debug("WiFip2p_Connect", String.format("WiFip2pConnectImpl "
                        + "onConnectionResult status:%s ip:%s this:%s--->",
                result.getStatus(), result.getRemoteIpAddress(), super.toString()));
        // The result is not applied here. It goes to the result wrapper, and if there is no
        // wrapper it is only logged.
        if (connectResultListener != null) {
            connectResultListener.onConnectionResult(dd, result);
        } else {
            AppLogger.debug("WiFip2p_Connect", "ConnectionResultWrapper is null");
        }
    }

    /**
     * WiFi 断开连接回调
     */
    @Override
    public void onDisconnected(@NonNull String dd, int dataAmount) {
        AppLogger.debug("WiFip2p_Connect",
                String.format("WiFip2pConnectImpl onDisconnected dd:%s dataAmount:%s",
                        dd, dataAmount));
        // The result timeout is stopped before the connection state is reset and listeners are
        // told.
        if (connectResultListener != null) {
            connectResultListener.stopTimeout();
        }
        onWiFip2pDisconnect(dd);
    }

    /**
     * WiFi 切换传输层回调
     */
    @Override
    public void onTransferLayerSwitched(@NonNull String dd, @NonNull SwitchLayerResult result) {
        AppLogger.info("WiFip2p_Connect", String.format(
                "WiFip2pConnectImpl onTransferLayerSwitched dd:%s dataAmount:%s status:%s----->",
                dd, result.getDataAmount(), result.getStatus()));
    }

    /**
     * 连接失败提示
     */
    public void notifyConnectFailed(String targetDeviceId) {
        // Reports failure with the fixed status 10006 rather than a result status. An exception
        // from the callback is caught and printed.
        if (callback.get() != null) {
            try {
                callback.get().onConnectedFailed(targetDeviceId, 10006);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理连接结果回调
     */
    public void handleConnectionResult(@NonNull String dd, @NonNull ConnectionResult result) {
        AppLogger.debug("WiFip2p_Connect", String.format("WiFip2pConnectImpl "
                        + "handlerOnConnectionResult status:%s ip:%s--->",
                result.getStatus(), result.getRemoteIpAddress()));
        // Connection details are merged into both the connected device and the manager's cached
        // self-device account, but only while deviceControl and its connected device exist, which
        // is not the case after release.
        if (deviceControl != null && deviceControl.getConnectedDevice() != null) {
            deviceControl.getConnectedDevice()
                    .supplementaryDeviceInfo(result, connectionInfo);
            ConnectBaseDeviceManager.getInstance()
                    .getCacheSelfDevicesAccount()
                    .supplementaryDeviceInfo(result, connectionInfo);
        }
        AppLogger.info("WiFip2p_Connect", String.format("WiFip2pConnectImpl doConnectResult"
                        + " dd:%s mWiFiIoControl:%s WiFip2pConnect:%s",
                dd, ioControl, this));
        // connecting is cleared for every status before branching, so success and failure both end
        // the attempt.
        connecting.set(false);
        switch (result.getStatus()) {
            // 连接成功或已连接
            case 0:
            case 201:
                // If a result arrives without an earlier initiation, the IoControl is created
                // here, so getIoControl is non-null once the connection is up.
                if (ioControl == null) {
                    ioControl = new ConnectWiFip2pBaseIoControl(deviceControl, serviceId);
                }
                AppLogger.debug("WiFip2p_Connect", String.format(
                        "WiFip2pConnectImpl onConnectionResult STATUS_SUCCESS|STATUS_ALREADY_CONNECTED"
                                + " mWiFiIoControl:%s WiFip2pConnect:%s", ioControl, this));
                onWiFip2pConnected(dd, result.getRemoteIpAddress());
                break;
            default:
                AppLogger.debug("WiFip2p_Connect", String.format(
                        "WiFip2pConnectImpl onConnectionResult STATUS_FAILED resultStatus:%s",
                        result.getStatus()));
                // A failure resets connected and the address, so an instance that was connected
                // now reads as disconnected. The callback receives the real result status first,
                // and then the manager is told.
                connected.set(false);
                remoteIpAddress = null;
                if (callback.get() != null) {
                    try {
                        callback.get().onConnectedFailed(dd, result.getStatus());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ConnectBaseDeviceManager
                        .getInstance()
                        .onDeviceWiFip2pConnectFailed(deviceControl, result.getStatus());
                break;
        }
    }

    /**
     * 断开连接
     */
    @Override
    public void disConnect() {
        // The client disconnect is requested only when connected. A pending attempt is just marked
        // as not connecting, and connected is left for onWiFip2pDisconnect to clear.
        if (connected.get()) {
            AppLogger.debug("WiFip2p_Connect", "WiFip2pConnectImpl.disConnect");
            deviceControl.getConnectClient().disconnect(serviceId, targetDeviceId);
        }
        connecting.set(false);
    }

    /**
     * 释放
     */
    @Override
    public void release() {
        AppLogger.debug("WiFip2p_Connect", "WiFip2pConnectImpl.release");
        // connect, setConnectCallback, onConnectionInitiated and disConnect while connected all
        // use deviceControl without a null check, so none of them may be called after release.
        deviceControl = null;
        // Unlike onWiFip2pDisconnect, release leaves the connection flags alone and does not
        // notify the manager or the callback.
        if(ioControl != null) {
            ioControl.close();
            ioControl = null;
        }
    }

    public String getTargetDeviceId() {
        return targetDeviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * Returns the live AtomicBoolean itself, so anyone holding it can read and change the flag
     * this instance relies on.
     */
    public AtomicBoolean getConnectingState() {
        return connecting;
    }

    @Nullable
    @Override
    public IWiFip2pIoControl getIoControl() {
        return ioControl;
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    @Override
    public boolean isConnecting() {
        return connecting.get();
    }

    /**
     * 设置连接状态回调
     */
    @Override
    public void setConnectCallback(IWiFip2pConnect.ConnectWiFip2pCallBack callBack) {
        // Besides storing the callback weakly, this registers the instance with the client as the
        // connection callback for serviceId.
        this.callback = new WeakReference<>(callBack);
        deviceControl.getConnectClient().setConnectionCallback(serviceId, this);
    }

    @Override
    public void setConnectResultLister(ConnectResultListener listener) {
        // The cast needs a WifiP2pConnectionResultWrapper. Any other ConnectResultListener type
        // throws ClassCastException, while null is accepted.
        this.connectResultListener = (WifiP2pConnectionResultWrapper) listener;
    }


    void onWiFip2pConnected(String dd, String remoteIpAddress) {
        AppLogger.debug("WiFip2p_Connect", String.format("WiFip2pConnectImpl "
                        + "onWiFip2pConnected dd:%s ----->",
                dd));
        // State is updated before the manager and the callback are told, so both see isConnected
        // true and the new address.
        this.connected.set(true);
        this.remoteIpAddress = remoteIpAddress;
        ConnectBaseDeviceManager.getInstance()
                .onDeviceWiFip2pConnected(deviceControl, remoteIpAddress);
        String address = this.remoteIpAddress;
        if (callback.get() != null) {
            try {
                callback.get().onConnected(dd, address);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void onWiFip2pDisconnect(String dd) {
        AppLogger.debug("WiFip2p_Connect", "WiFip2pConnectImpl.onWiFip2pDisconnect");
        // The callback runs before the state is reset, so during onDisconnected isConnected can
        // still return true.
        if (callback.get() != null) {
            try {
                callback.get().onDisconnected(dd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        connecting.set(false);
        connected.set(false);
        // After connectRequested is cleared, a later peer-started initiation counts as unrequested
        // and starts its own timeout.
        connectRequested = false;
        remoteIpAddress = null;
        if (ioControl != null) {
            ioControl.close();
        }
        ioControl = null;
        // The manager is told last, after the flags, the address and the IoControl have been
        // reset.
        ConnectBaseDeviceManager.getInstance().onDeviceWiFip2pDisconnected(dd);
    }

    @Override
    public String toString() {
        // Logs in this class print super.toString() to get the Object identity, and this override
        // includes that identity alongside the service ID and target device.
        return "WiFip2pConnectImpl{" +
                "mServiceId='" + serviceId + '\'' +
                ", mTargetDd='" + targetDeviceId + '\'' +
                ", this='" + super.toString() + '\'' +
                '}';
    }
}
