/*
 * Drives one WLAN connection for a single service id to the device held by a
 * ConnectBaseDeviceControl, acting as its own ConnectionCallback. An outgoing attempt starts in
 * connect(). The client then reports initiation, where the link is accepted with a fresh
 * WlanIoControlImpl, and then a result, which goes to the result wrapper and is settled in
 * handleConnectionResult. Two atomic flags carry the state: connectingFlag runs from the request
 * or initiation until a result is settled or acceptance fails, and connectedFlag runs from a
 * successful result until disconnection or a failed result. Each outcome goes first to
 * ConnectBaseDeviceManager and then to the weakly held WlanConnectCallBack.
 */
package com.vivo.handoff.connectbase.connect.device.wlan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.connect.ConnectOptions;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.SwitchLayerResult;
import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.handoff.connectbase.listener.ConnectResultListener;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceManager;
import com.vivo.handoff.connectbase.connect.device.ble.entity.HandOffConnectInfo;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.connectbase.connect.device.io.IWlanIoControl;
import com.vivo.handoff.connectbase.connect.device.io.WlanIoControlImpl;
import com.vivo.handoff.connectbase.connection.DeviceFailureListener;
import com.vivo.handoff.connectbase.connection.DeviceSuccessListener;
import com.vivo.handoff.connectbase.connection.WlanConnectionResultWrapper;
import com.vivo.handoff.connectbase.util.IoUtils;
import com.vivo.handoff.connectbase.tools.DeviceTools;

import app.errlog.AppLogger;
import app.log.Logger;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WlanConnectImpl implements IWlanConnect {
    public final ConnectBaseDeviceControl deviceControl;
    /**
     * Held weakly, so the caller must keep its own reference; once the callback is collected,
     * outcomes still reach the manager but the callback is skipped.
     */
    public WeakReference<WlanConnectCallBack> callbackRef;
    /**
     * Created at initiation, or on a successful result if none exists; closed and nulled on
     * disconnect and release, so it is null whenever no link has been set up.
     */
    public WlanIoControlImpl ioControl;
    /**
     * Starts true and is read only by setWlanConnectCallBack, where it decides whether this object
     * registers itself with the client.
     */
    public boolean isDirectConnection = true;
    public final AtomicBoolean connectingFlag = new AtomicBoolean(false);
    public final AtomicBoolean connectedFlag = new AtomicBoolean(false);
    /**
     * Read once from deviceControl at construction, so a later change to the connected device id
     * does not change the target of connect and disConnect.
     */
    public final String targetDeviceId;
    public final String serviceId;
    /**
     * While null, connection results are logged and dropped, and no timer is started or stopped.
     */
    public WlanConnectionResultWrapper resultWrapper;
    /**
     * Stored at initiation so the result handler can fill in device info and tell incoming from
     * outgoing; cleared after a successful result.
     */
    public ConnectionInfo connectionInfo;
    /**
     * True from connect until the next initiation, so onConnectionInitiated knows whether connect
     * has already started the timer.
     */
    public Boolean connectCalled = false;

    public WlanConnectImpl(ConnectBaseDeviceControl controlDevice, String mServiceId) {
        this.deviceControl = controlDevice;
        this.serviceId = mServiceId;
        targetDeviceId = controlDevice.getConnectedDeviceId();
    }

    /**
     * The message passes through String.format, so a literal percent sign in s must be doubled.
     */
    public static void log(String s, Object... objects) {
        Logger.error("Wlan_ConnectImpl", String.format(s, objects));
    }

    @Override
    public final void connect(WlanConnectCallBack callBack) {
        // Set before the guard, so even an ignored call marks the next initiation as requested and
        // keeps it from restarting the timer.
        connectCalled = true;
        // A pending attempt or an open link turns repeated calls into no-ops, and the stored
        // callback is not replaced in that case.
        if (connectingFlag.get() || connectedFlag.get()) {
            log("connected isConnecting or isConnected, ignore");
            return;
        }
        log("connect doConnect--->");
        callbackRef = new WeakReference<>(callBack);
        if (!connectedFlag.get() && !connectingFlag.get()) {
            ConnectOptions connectOptions = new ConnectOptions.Builder()
                    .setTransferMode(0)
                    .setDataAmount(-1)
                    .setConnectChannel(1)
                    .setServiceId(serviceId)
                    .build();
            deviceControl.getConnectedDevice();
            // The timer starts before the request is issued, so its span includes the wait for the
            // client's reply.
            if (resultWrapper != null) {
                resultWrapper.startTimer();
            }
            // Passing this as the callback routes the client's initiation, result and disconnect
            // events back into this object; success or failure of the request itself goes to the
            // two device listeners built around this instance.
            deviceControl.getConnectClient().connect(DeviceTools.getDeviceName(), targetDeviceId, connectOptions, this)
                    .addOnSuccessListener(new DeviceSuccessListener(this))
                    .addOnFailureListener(new DeviceFailureListener(this));
        } else {
            log("doConnect isConnected:%s isConnecting:%s. ignore", connectedFlag.get(), connectingFlag.get());
        }
        // Marked as connecting without waiting for any acknowledgement, so later calls are ignored
        // until a result is settled or acceptance fails.
        connectingFlag.set(true);
    }

    @Override
    public final void disConnect() {
        // The timer stops even when no link is open, so disconnecting during an attempt ends its
        // timing; the flags are left for onDisconnected or the result handler to clear.
        if (resultWrapper != null) {
            resultWrapper.stopTimer();
        }
        // Only an established link is torn down; a pending attempt gets no disconnect request.
        if (connectedFlag.get()) {
            log("disConnect disconnect");
            deviceControl.getConnectClient().disconnect(serviceId, targetDeviceId);
        } else {
            log("disConnect not connected, ignore");
        }
    }

    @Nullable
    @Override
    public final IWlanIoControl getIoControl() {
        return ioControl;
    }

    @Override
    public final boolean isConnected() {
        return connectedFlag.get();
    }

    @Override
    public final boolean isConnecting() {
        return connectingFlag.get();
    }

    @Override
    public final void onConnectionInitiated(@NonNull String remoteDeviceId, @NonNull ConnectionInfo mconnectionInfo) {
        AppLogger.debug("Wlan_ConnectImpl", String.format("onConnectionInitiated dd:%s connectionInfo:%s --->", remoteDeviceId, mconnectionInfo.getDeviceId()));
        // When no connect() call is waiting for its initiation, the timer starts here. Otherwise
        // connect() has already started it.
        if (!connectCalled && resultWrapper != null) {
            resultWrapper.startTimer();
        }
        connectCalled = false;
        // Incoming connections enter the connecting state here, which lets handleConnectionResult
        // process their result.
        connectingFlag.set(true);
        connectionInfo = mconnectionInfo;
        // The connected device takes the remote id reported by the client, replacing the id it
        // held.
        deviceControl.getConnectedDevice().setDeviceId(remoteDeviceId);
        // Any previous channel is closed before a new one is made for this link, so a repeated
        // initiation does not leave an old one open.
        IoUtils.closeQuietly(ioControl);
        ioControl = new WlanIoControlImpl(deviceControl, serviceId);
        AppLogger.debug("Wlan_ConnectImpl", String.format("onConnectionInitiated acceptConnection mServiceId:%s--->", serviceId));

        // Success only logs; failure clears connectingFlag, so a later result for this attempt is
        // ignored by handleConnectionResult.
        deviceControl.getConnectClient().acceptConnection(serviceId, remoteDeviceId, ioControl)
                .addOnSuccessListener(new AcceptConnectionSuccessListener())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public final void onFailure(Exception exception) {
                        connectingFlag.set(false);
                        AppLogger.debugThrowable("Wlan_ConnectImpl", "onConnectionInitiated acceptConnection failed; e:%s--->", exception);
                    }
                });
    }

    @Override
    public final void onConnectionResult(@NonNull String remoteDeviceId, @NonNull ConnectionResult connectionResult) {
        AppLogger.debug("Wlan_ConnectImpl", String.format("onConnectionResult isConnecting:%s dd:%s connectionResult.getStatus:%s--->", connectingFlag, remoteDeviceId, connectionResult.getStatus()));
        // Results are settled only through the wrapper; with none set, the result is only logged
        // and connectingFlag stays set.
        if (resultWrapper != null) {
            resultWrapper.onConnectionResult(remoteDeviceId, connectionResult);
        } else {
            AppLogger.debug("Wlan_ConnectImpl", "ConnectionResultWrapper is null");
        }
    }

    @Override
    public final void onDisconnected(@NonNull String remoteDeviceId, int dataAmount) {
        AppLogger.debug("Wlan_ConnectImpl", String.format("onDisconnected dd:%s dataAmount:%s--->", remoteDeviceId, dataAmount));
        // Only connectedFlag is cleared; connectingFlag is left as it is.
        connectedFlag.set(false);
        IoUtils.closeQuietly(ioControl);
        ioControl = null;
        // Resolved before the try, so a callback that has already been collected is simply
        // skipped.
        WlanConnectCallBack disconnectCallBack = callbackRef == null ? null : callbackRef.get();
        try {
            ConnectBaseDevice connectBaseDevice = deviceControl.getConnectedDevice();
            // Built with 10052, the value this class uses only for disconnects; the result handler
            // uses 0 on success and 10051 on failure.
            HandOffConnectInfo connectInfo = new HandOffConnectInfo(remoteDeviceId, connectBaseDevice.getDeviceName(), connectBaseDevice.getMacAddress(), 10052);
            // 回调结果
            ConnectBaseDeviceManager.getInstance().onWlanDisconnected(deviceControl, connectInfo);
            // The manager is told first; an exception from it or from building the info skips the
            // callback and is printed, not rethrown.
            if (disconnectCallBack != null) {
                disconnectCallBack.onDisconnected(connectInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onTransferLayerSwitched(@NonNull String remoteDeviceId, @NonNull SwitchLayerResult layerResult) {
        AppLogger.info("Wlan_ConnectImpl", String.format("onTransferLayerSwitched dd:%s dataAmount:%s--->", remoteDeviceId, layerResult.getDataAmount()));

    }

    @Override
    public final void release() {
        log("release------>");
        // disConnect runs while connectedFlag may still be set, so an open link is torn down
        // before its channel is closed; the flags themselves are not reset here.
        disConnect();
        if (ioControl != null) {
            IoUtils.closeQuietly(ioControl);
            ioControl = null;
        }
        // Dropping the reference stops later events from reaching the old callback, though the
        // manager is still notified.
        callbackRef = null;
    }

    @Override
    public final void setConnectResultLister(ConnectResultListener connectionResultLister) {
        // The cast requires a WlanConnectionResultWrapper: any other listener type throws
        // ClassCastException, and null clears the wrapper.
        this.resultWrapper = (WlanConnectionResultWrapper) connectionResultLister;
    }

    @Override
    public final void setWlanConnectCallBack(IWlanConnect.WlanConnectCallBack callback) {
        log("WlanConnectImpl setWlanConnectCallBack mServiceId:%s", serviceId);
        // Replaces any callback that was given to connect.
        callbackRef = new WeakReference<>(callback);
        // Registers this object with the client as the connection callback for this service on
        // channel 1; an initiation that arrives without a prior connect finds connectCalled false
        // and starts the timer itself.
        if (isDirectConnection) {
            log("WlanConnectImpl isDirectConnection setWlanConnectCallBack mServiceId:%s", serviceId);
            ConnectOptions connectOptions = new ConnectOptions.Builder()
                    .setConnectChannel(1)
                    .setServiceId(serviceId)
                    .build();
            this.deviceControl.getConnectClient().setConnectionCallback(connectOptions, this);
            return;
        }
        log("WlanConnectImpl not is DirectConnection setWlanConnectCallBack mServiceId:%s", serviceId);
    }

    @Override
    public final String toString() {
        return "WlanConnectImpl{" +
                "mServiceId='" + serviceId + '\'' +
                ", mTargetDd='" + targetDeviceId + '\'' +
                '}';
    }

    /**
     * Settles one result in two stages: first a device info refresh, then, only during an attempt,
     * the success or failure outcome.
     */
    public final void handleConnectionResult(@NonNull String remoteDeviceId, @NonNull ConnectionResult connectionResult) {
        AppLogger.debug("Wlan_ConnectImpl", String.format("handlerOnConnectionResult isConnecting:%s dd:%s connectionResult.getStatus:%s--->", connectingFlag, remoteDeviceId, connectionResult.getStatus()));
        // 获取当前连接设备信息
        if (deviceControl != null && deviceControl.getConnectedDevice() != null) {
            // Info is filled in for every result, even one that arrives outside the connecting
            // state, and the cached own-account device is filled in the same way.
            deviceControl.getConnectedDevice().supplementaryDeviceInfo(connectionResult, connectionInfo);
            ConnectBaseDeviceManager.getInstance().getCacheSelfDevicesAccount().supplementaryDeviceInfo(connectionResult, connectionInfo);
            log("handlerOnConnectionResult ConnectedDevice:%s", deviceControl.getConnectedDevice());
        }
        // 仅在连接过程中处理结果
        if (connectingFlag.get()) {
            // Statuses 0, 201 and 202 all count as success. For example, a 201 while connecting
            // sets connectedFlag and reports code 0 through onConnected, while any other status,
            // such as 7, reports 10051 through onConnectedFailed.
            switch (connectionResult.getStatus()) {
                case 0:
                case 201:
                case 202:
                    // A channel created at initiation is kept; one is created here only if none
                    // exists.
                    if (ioControl == null) {
                        ioControl = new WlanIoControlImpl(deviceControl, serviceId);
                    }
                    connectingFlag.set(false);
                    connectedFlag.set(true);
                    AppLogger.debug("Wlan_ConnectImpl", String.format("onWlanConnected ConnectedDevice:%s mWlanIoControl:%s isIncomingConnection:%s--->", deviceControl, ioControl, connectionInfo != null ? connectionInfo.isIncomingConnection() : "null"));
                    ConnectBaseDevice connectBaseDevice = deviceControl.getConnectedDevice();
                    WlanConnectCallBack connectCallBack = callbackRef == null ? null : callbackRef.get();
                    // Treated as outgoing when no initiation info was stored.
                    boolean is_incoming = connectionInfo != null && connectionInfo.isIncomingConnection();
                    try {
                        // Built from the connected device, whose id initiation may have replaced,
                        // with 0 as the success code.
                        HandOffConnectInfo connectInfo = new HandOffConnectInfo(connectBaseDevice.getDeviceId(), connectBaseDevice.getDeviceName(), connectBaseDevice.getMacAddress(), 0);
                        // 回调结果
                        ConnectBaseDeviceManager.getInstance().onWlanConnected(deviceControl, connectInfo, is_incoming);
                        if (connectCallBack != null) {
                            connectCallBack.onConnected(connectInfo, is_incoming);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Cleared only on success, so a failed result leaves the stored initiation
                    // info in place.
                    connectionInfo = null;
                    break;
                default:
                    AppLogger.debug("Wlan_ConnectImpl", String.format("onWlanConnectFailed ConnectedDevice:%s mWlanIoControl:%s isIncomingConnection:%s--->", deviceControl, ioControl, connectionInfo != null ? connectionInfo.isIncomingConnection() : "null"));
                    // The failure branch closes no channel and leaves ioControl as it is.
                    connectedFlag.set(false);
                    ConnectBaseDevice connectBaseDevice2 = deviceControl.getConnectedDevice();
                    WlanConnectCallBack connectCallBack2 = callbackRef == null ? null : callbackRef.get();
                    try {
                        HandOffConnectInfo connectInfo = new HandOffConnectInfo(connectBaseDevice2.getDeviceId(), connectBaseDevice2.getDeviceName(), connectBaseDevice2.getMacAddress(), 10051);
                        // 回调结果
                        ConnectBaseDeviceManager.getInstance().onWlanConnectedFailed(deviceControl, connectInfo);
                        if (connectCallBack2 != null) {
                            connectCallBack2.onConnectedFailed(connectInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Both branches end the connecting state, so a repeated result for the same attempt is
            // ignored.
            connectingFlag.set(false);
        }
    }
}
