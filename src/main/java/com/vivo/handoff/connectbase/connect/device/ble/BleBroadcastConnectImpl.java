/*
 * Advertises this device under a fixed service name through the vivo connection client, and acts
 * as that client's connection callback. It routes each connection event to the per-device
 * BleConnectImpl held by a ConnectBaseDeviceControl. A device is looked up first among the
 * manager's connected BLE devices, then in pendingDevices, where onConnectionInitiated creates a
 * control for an unknown sender and onConnectionResult drops it. startBroadcast stores the
 * caller's BroadcastCallback, which onConnectionInitiated hands to each device connection and
 * reportError signals. The broadcastRequested and broadcasting flags are shared with the success
 * and failure listeners through static helpers.
 */
package com.vivo.handoff.connectbase.connect.device.ble;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.vivo.connect.ConnectBase;
import com.vivo.connect.ConnectClient;
import com.vivo.connect.ConnectionCallback;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.SwitchLayerResult;
import com.vivo.connect.discovery.AdvertiseOptions;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceManager;
import com.vivo.handoff.connectbase.connect.device.ble.entity.HandOffConnectInfo;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;

import java.util.HashMap;

import app.errlog.AppLogger;

public final class BleBroadcastConnectImpl
        implements ConnectionCallback {
    /**
     * Passed to both startAdvertising and stopAdvertising, so a cancel always targets the same
     * advertisement that startBroadcast began.
     */
    public final String serviceName;

    /**
     * Raw map from device id to ConnectBaseDeviceControl for senders the manager does not yet
     * list; entries are added in onConnectionInitiated and removed only in onConnectionResult.
     */
    public final HashMap pendingDevices;
    /**
     * Application context rather than the caller's, used when building new device controls;
     * release sets it to null.
     */
    public Context appContext;
    public final ConnectClient connectClient;
    /**
     * Replaced only when startBroadcast actually starts a new advertisement, not when a recent
     * request is kept running.
     */
    public IBleConnect.BroadcastCallback connectCallback;

    /**
     * Set true by the success listener; set false by cancelBroadcast, the failure listener,
     * release and the startBroadcast error path.
     */
    public volatile boolean broadcasting;
    /**
     * Device id used when reporting advertising failures, both from the failure listener and from
     * the startBroadcast catch block.
     */
    public String lastDeviceId;
    /**
     * True from the moment startAdvertising is issued until it succeeds, fails, is cancelled or
     * released; together with lastBroadcastTime it suppresses repeated startBroadcast calls.
     */
    public volatile boolean broadcastRequested;
    /**
     * Wall-clock milliseconds taken just before startAdvertising is called.
     */
    public volatile long lastBroadcastTime;

    public BleBroadcastConnectImpl(Context context) {
        this.pendingDevices = new HashMap();
        this.appContext = context.getApplicationContext();
        this.serviceName = "com.vivo.handoff.SERVICE";
        this.connectClient = ConnectBase.getConnectionClient(this.appContext);
    }

    /**
     * Static accessor so the failure listener can read lastDeviceId.
     */
    public static String getLastDeviceId(BleBroadcastConnectImpl broadcastImpl) {
        return broadcastImpl.lastDeviceId;
    }

    /**
     * Clears both flags whether or not an advertisement was running; startBroadcast calls it
     * before every new advertisement, so a restart never leaves the old one active.
     */
    public final void cancelBroadcast() {
        AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                "ConnectClient.cancelBroadcast----->");
        this.connectClient.stopAdvertising(this.serviceName);
        this.broadcastRequested = false;
        this.broadcasting = false;
    }

    /**
     * Resolves the device control from the manager, then pendingDevices, and creates one only when
     * both miss and connectionInfo is present. The new control is given both the BLE service name
     * and its WLAN variant. Any exception while dispatching is reported as error 10001.
     */
    @Override
    public final void onConnectionInitiated(@NonNull String deviceId, @NonNull ConnectionInfo connectionInfo) {
        ConnectBaseDeviceControl deviceControl = ConnectBaseDeviceManager
                .getInstance()
                .getConnectedBleDevice(deviceId);

        if (deviceControl == null) {
            deviceControl = (ConnectBaseDeviceControl) pendingDevices.get(deviceId);
            if (deviceControl == null && connectionInfo != null) {
                ConnectBaseDevice device = new ConnectBaseDevice(connectionInfo);

                deviceControl = new ConnectBaseDeviceControl(appContext,
                        device,
                        "com.vivo.handoff.SERVICE",
                        "com.vivo.handoff.SERVICE_WLAN");
                // Stored so that the later onConnectionResult for this id can find the control
                // before the manager lists it.
                this.pendingDevices.put(deviceId, deviceControl);
            }
        }
        try {
            // Forwarding requires a BLE connection on the control; without one the event is only
            // logged and dropped.
            if (deviceControl != null && deviceControl.getIBLEConnect() != null) {
                AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                        String.format("onConnectionInitiated dispatch success " +
                                "deviceControl:%s dd:%s",
                                deviceControl.getConnectedDeviceId(),
                                deviceId));
                BleConnectImpl ibleConnect = (BleConnectImpl) deviceControl.getIBLEConnect();
                // The listener is set before forwarding, so the device connection reports to the
                // callback of the current broadcast.
                ibleConnect.setListener(this.connectCallback);
                ibleConnect.onConnectionInitiated(deviceId, connectionInfo);
            } else {
                AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                        String.format("onConnectionInitiated dispatch failed " +
                                "deviceControl:%s IBLEConnect:%s dd:%s",
                                deviceControl == null ? "null" : deviceControl.getConnectedDeviceId(),
                                deviceControl == null ? "null" : deviceControl.getBleConnect(),
                                deviceId));
            }
        } catch (Exception e) {
            AppLogger.infoThrowable("TestLaunch_BleBroadcastConnectImpl",
                    String.format("onConnectionInitiated dd:%s connectionInfo" +
                                    ":%s e:",
                            deviceId,
                            connectionInfo.getDeviceId()),
                    e);
            // Error 10001 marks a failure to dispatch a connection event; advertising failures use
            // 10004 instead.
            reportError(deviceId, 10001);
            e.printStackTrace();
        }
    }

    /**
     * Uses the same lookup as onConnectionInitiated but never creates a control. The pending entry
     * is removed only when dispatch goes ahead, so a result for a control without a BLE connection
     * leaves its entry in place.
     */
    @Override
    public final void onConnectionResult(@NonNull String deviceId, @NonNull ConnectionResult connectionResult) {
        ConnectBaseDeviceControl deviceControl = ConnectBaseDeviceManager
                .getInstance()
                .getConnectedBleDevice(deviceId);

        if (deviceControl == null) {
            deviceControl = (ConnectBaseDeviceControl) pendingDevices.get(deviceId);
        }

        if (deviceControl != null && deviceControl.getBleConnect() != null) {
            // Removed before forwarding, so the entry is gone even if the forwarded call throws.
            pendingDevices.remove(deviceId);
            try {
                AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                        String.format("onConnectionResult dd:%s " +
                                        "connectionResult.getStatus:%s",
                                deviceId,
                                connectionResult.getStatus()));
                BleConnectImpl ibleConnect = (BleConnectImpl) deviceControl.getIBLEConnect();
                ibleConnect.onConnectionResult(deviceId, connectionResult);
            } catch (Exception e) {
                AppLogger.infoThrowable("TestLaunch_BleBroadcastConnectImpl"
                        , String.format("onConnectionResult dd:%s " +
                                "connectionResult.getStatus:%s e:",
                                deviceId,
                                connectionResult.getStatus()), e);
                reportError(deviceId, 10001);
                e.printStackTrace();
            }
        } else {
            AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                    String.format("onConnectionResult dd:%s " +
                                    "connectionResult.getStatus:%s " +
                                    "deviceControl:%s BleConnect:%s",
                            deviceId,
                            connectionResult.getStatus(),
                            deviceControl == null ? "null" : deviceControl.getConnectedDeviceId(),
                            deviceControl != null ? deviceControl.getBleConnect() : "null"));
        }
    }

    /**
     * Looks only at the manager's connected devices and not at pendingDevices, so a disconnect
     * from a still-pending device is only logged.
     */
    @Override
    public final void onDisconnected(@NonNull String deviceId, int dataAmount) {
        AppLogger.info("TestLaunch_BleBroadcastConnectImpl",
                String.format("onDisconnected dd:%s dataAmount:%s",
                        deviceId,
                        dataAmount));
        ConnectBaseDeviceControl deviceControl = ConnectBaseDeviceManager
                .getInstance()
                .getConnectedBleDevice(deviceId);

        if (deviceControl != null && deviceControl.getIBLEConnect() != null) {
            try {
                AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                        String.format("onDisconnected dd:%s",
                                deviceId));
                BleConnectImpl ibleConnect = (BleConnectImpl) deviceControl.getIBLEConnect();
                ibleConnect.onDisconnected(deviceId, dataAmount);
            } catch (Exception e) {
                AppLogger.infoThrowable("TestLaunch_BleBroadcastConnectImpl",
                        String.format("onDisconnected dd:%s", deviceId), e);
                reportError(deviceId, 10001);
                e.printStackTrace();
            }
        } else {
            AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                    String.format("onDisconnected dd:%s deviceControl:%s",
                            deviceId,
                            deviceControl == null ? "null" : deviceControl.getConnectedDeviceId()));
        }
    }

    /**
     * Forwards a transport-layer switch the same way as onDisconnected, consulting only the
     * manager's connected devices.
     */
    @Override
    public final void onTransferLayerSwitched(@NonNull String deviceId,
                                        @NonNull SwitchLayerResult switchLayerResult) {
        AppLogger.info("TestLaunch_BleBroadcastConnectImpl",
                String.format("onTransferLayerSwitched dd:%s status:%s dataAmount:%s",
                        deviceId,
                        switchLayerResult.getStatus(),
                        switchLayerResult.getDataAmount()));

        ConnectBaseDeviceControl deviceControl = ConnectBaseDeviceManager
                .getInstance()
                .getConnectedBleDevice(deviceId);

        if (deviceControl != null && deviceControl.getIBLEConnect() != null) {
            try {
                AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                        String.format("onTransferLayerSwitched dd:%s dataAmount:%s",
                                deviceId,
                                switchLayerResult.getDataAmount()));
                BleConnectImpl ibleConnect = (BleConnectImpl) deviceControl.getIBLEConnect();
                ibleConnect.onTransferLayerSwitched(deviceId, switchLayerResult);
            } catch (Exception e) {
                AppLogger.infoThrowable("TestLaunch_BleBroadcastConnectImpl",
                        String.format("onTransferLayerSwitched" +
                                " dd:%s dataAmount:%s e:",
                                deviceId,
                                switchLayerResult.getDataAmount()),
                        e);
                reportError(deviceId, 10001);
                e.printStackTrace();
            }
        } else {
            AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                    String.format("onTransferLayerSwitched dd:%s dataAmount:%s " +
                                    "deviceControl:%s  BleConnect:%s",
                            deviceId,
                            switchLayerResult.getDataAmount(),
                            deviceControl == null ? "null" : deviceControl.getConnectedDeviceId(),
                            deviceControl != null ? deviceControl.getBleConnect() : "null"));
        }

    }

    /**
     * Drops the context and callback and clears both flags; it neither calls stopAdvertising nor
     * empties pendingDevices.
     */
    public final void release() {
        this.appContext = null;
        this.connectCallback = null;
        this.broadcastRequested = false;
        this.broadcasting = false;
    }


    /**
     * If the last request is still pending and was made 1 to 2999 ms ago, the call returns and
     * keeps the old callback. Example: requested at t=1000 and called again at t=2500 gives a diff
     * of 1500, so it returns; at t=4500 the diff is 3500, so advertising is restarted. A diff of 0
     * or below, or no pending request, always restarts.
     */
    public final void startBroadcast(IBleConnect.BroadcastCallback callback) {
        AppLogger.info("TestLaunch_BleBroadcastConnectImpl",
                "BleBroadcastConnectImpl startBroadcast start ----->");
        try {
            long timeDiff = System.currentTimeMillis() - this.lastBroadcastTime;
            // A broadcast requested less than 3 seconds ago is left running
            if (this.broadcastRequested && timeDiff < 3000L && timeDiff > 0L) {
                AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                        String.format("BleBroadcastConnectImpl startBroadcast" +
                                " isBroadcasting:%s timeDiff:%s , return",
                                this.broadcasting,
                                timeDiff));
            } else {
                // cancelBroadcast clears broadcastRequested, so the flag must be set again after
                // this call.
                this.cancelBroadcast();
                AppLogger.debug("TestLaunch_BleBroadcastConnectImpl",
                        "mIBLEConnect.startBroadcast ----->");
                this.broadcastRequested = true;
                this.connectCallback = callback;

                //advertiseOptions用于配置广播链路相关的配置信息
                AdvertiseOptions advertiseOptions = (new AdvertiseOptions.Builder())
                        .setDeviceType(0)
                        .setStrategy(3)
                        .setAdvertiseInterval(400)
                        .setNeedWakeUp(true)
                        .setAdvertiseTimeOut(86400000L)
                        .setCustomizedData(0, null)
                        .build();
                this.lastBroadcastTime = System.currentTimeMillis();
                // Advertises under the device model name with a timeout of 86400000 ms, which is
                // 24 hours. The listeners update the flags asynchronously once the task completes.
                this.connectClient.startAdvertising(Build.MODEL,
                        this.serviceName,
                        advertiseOptions,
                        this)
                        .addOnFailureListener(new BroadcastFailureListener(this))
                        .addOnSuccessListener(new BroadcastSuccessListener(this));
            }
        } catch (Exception e) {
            // Reached if building the options or starting advertising throws: both flags are
            // cleared, error 10004 is reported for lastDeviceId, and any advertisement is stopped.
            AppLogger.infoThrowable("TestLaunch_BleBroadcastConnectImpl",
                    "mIBLEConnect.startBroadcast Exception",
                    e);
            this.broadcastRequested = false;
            this.broadcasting = false;
            this.reportError(this.lastDeviceId, 10004);
            this.cancelBroadcast();
        }
    }

    /**
     * Static helpers that let the success and failure listeners change flags and report errors on
     * this instance.
     */
    public static void clearBroadcastRequested(BleBroadcastConnectImpl broadcastImpl) {
        broadcastImpl.broadcastRequested = false;
    }

    public static void notifyBroadcastFailure(BleBroadcastConnectImpl broadcastImpl, String deviceId) {
        broadcastImpl.reportError(deviceId, 10004);
    }

    public static void setBroadcasting(BleBroadcastConnectImpl broadcastImpl, boolean isBroadcasting) {
        broadcastImpl.broadcasting = isBroadcasting;
    }

    /**
     * Does nothing when no callback is set. The callback's onBroadcastError takes no arguments, so
     * the device id and error code do not reach it. Exceptions are swallowed so that a failing
     * callback cannot escape the connection callbacks.
     */
    public final void reportError(String deviceId, int errorCode) {
        try {
            if (this.connectCallback != null) {
                new HandOffConnectInfo(deviceId, "", "", errorCode);
                this.connectCallback.onBroadcastError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
