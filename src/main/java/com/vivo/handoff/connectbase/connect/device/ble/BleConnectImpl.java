/*
 * Manages one BLE link to a single target device for one service id through the device control's
 * connect client, covering advertising, scanning, outgoing connects and accepting connection
 * requests. Four atomic flags (broadcasting, scanning, connecting, connected) track state and
 * guard against repeated starts. A connection, whether started by connect or by the peer, reaches
 * onConnectionInitiated, which accepts it with a fresh io control. onConnectionResult only
 * forwards results to the result wrapper; handleConnectionResult applies a result to the flags,
 * the device manager and the broadcast callback. The result wrapper must be set before connecting,
 * or no timeout runs and results are only logged.
 */
package com.vivo.handoff.connectbase.connect.device.ble;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.errlog.AppLogger;

import com.vivo.connect.ConnectOptions;
import com.vivo.connect.ConnectionCallback;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.SwitchLayerResult;
import com.vivo.connect.discovery.AdvertiseOptions;
import com.vivo.connect.discovery.ScanCallback;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.connect.discovery.ScanOptions;
import com.vivo.handoff.connectbase.listener.ConnectResultListener;
import com.vivo.handoff.connectbase.ble.BleConnectionResultWrapper;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceManager;
import com.vivo.handoff.connectbase.connect.device.ble.entity.HandOffConnectInfo;
import com.vivo.handoff.connectbase.connect.device.ble.entity.RequestHandOffParams;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.connectbase.connect.device.io.ConnectBleBaseIoControl;
import com.vivo.handoff.connectbase.connect.device.io.IBleIoControl;
import com.vivo.handoff.connectbase.tools.DeviceTools;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BleConnectImpl implements IBleConnect, ConnectionCallback, ScanCallback {

    static final String TAG = "Ble_Connect";

    public final AtomicBoolean broadcasting = new AtomicBoolean(false);

    public final ConnectBaseDeviceControl deviceControl;

    /**
     * Set only by a success status in handleConnectionResult; cleared by a failure status, by
     * disConnect and by onDisconnected with dataAmount 0.
     */
    public final AtomicBoolean connected = new AtomicBoolean(false);

    /**
     * Set by connect and onConnectionInitiated. Cleared when connect or accept fails and at the
     * end of handleConnectionResult, which ignores results while it is false.
     */
    public final AtomicBoolean connecting = new AtomicBoolean(false);

    /**
     * Set by startScan and cleared by cancelScan or when the scan fails to start; found and lost
     * events leave it unchanged.
     */
    public final AtomicBoolean scanning = new AtomicBoolean(false);

    /**
     * Taken from the last onConnectionInitiated and read by handleConnectionResult for device
     * details and the incoming flag; cleared after a success and by release.
     */
    public ConnectionInfo connectionInfo;

    public ScanCallback scanCallback;

    /**
     * Created for each initiated connection and passed to acceptConnection; closed and nulled on a
     * dataAmount-0 disconnect and by release.
     */
    public ConnectBleBaseIoControl ioControl;

    /**
     * Held weakly, so the callback can be collected; each path that reads it checks get() for null
     * before calling it.
     */
    public WeakReference<BroadcastCallback> listener;

    /** 目标 deviceId */
    public final String targetDeviceId;

    public final String serviceId;

    /**
     * The timeout and result forwarding are skipped while this is null.
     */
    public BleConnectionResultWrapper connectResultListener;

    /**
     * Set to TRUE by connect; onConnectionInitiated unboxes it together with connecting to decide
     * whether it must start the timeout itself.
     */
    public Boolean connectRequested = Boolean.FALSE;

    /**
     * The target id is read once here, so this object keeps that id even if the control's
     * connected id changes later.
     */
    public BleConnectImpl(@androidx.annotation.NonNull ConnectBaseDeviceControl deviceControl, String serviceId) {
        // Starts with an empty reference so listener.get() returns null instead of throwing before
        // any callback is set.
        listener = new WeakReference<>(null);
        this.deviceControl = deviceControl;

        this.serviceId = serviceId;
        this.targetDeviceId = deviceControl.getConnectedDeviceId();
    }

    @Override
    public void setConnectResultLister(ConnectResultListener connectResultLister) {
        // The cast throws ClassCastException for any other ConnectResultListener implementation; a
        // null argument passes and turns the wrapper calls off.
        connectResultListener = (BleConnectionResultWrapper) connectResultLister;
    }

    public void setListener(BroadcastCallback listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void startBroadcast(int hopType, RequestHandOffParams requestHandOffParams,
                               final BroadcastCallback listener) {
        AppLogger.d(TAG, "startBroadcast 11");
        // A running advertisement is stopped first; cancelBroadcast clears the flag, so unless
        // stopAdvertising throws, the check below passes and advertising restarts with the new
        // listener.
        if (broadcasting.get()) {
            cancelBroadcast();
        }

        if (broadcasting.get()) {
            return;
        }

        AppLogger.d(TAG, "mIBLEConnect.startBroadcast");
        // The flag is set before the asynchronous start, so a second call made meanwhile takes the
        // cancel-and-restart path.
        broadcasting.set(true);
        this.listener = new WeakReference<>(listener);

        // Options are built again on each call with a fixed interval, wake-up and timeout;
        // Build.MODEL is used as the advertised name.
        AdvertiseOptions advertiseOptions =
                new AdvertiseOptions.Builder().setDeviceType(0)
                        .setStrategy(3)
                        .setAdvertiseInterval(400)
                        .setNeedWakeUp(true)
                        .setAdvertiseTimeOut(86400000L)
                        .setCustomizedData(0, null)
                        .build();
        // Failures reach the caller's listener by two routes, an asynchronous task failure and an
        // exception thrown by the call itself; both report code 10004 through notifyConnectResult,
        // which ends in onBroadcastError.
        try {
            deviceControl.getConnectClient().startAdvertising(Build.MODEL, serviceId, advertiseOptions, this)
                    .addOnSuccessListener(new BroadcastSuccessListener())
                    .addOnFailureListener(e -> {
                        AppLogger.e(TAG, "mIBLEConnect.startBroadcast failed", e);
                        ConnectBaseDevice bleConnectInfo = deviceControl.getConnectedDevice();
                        notifyConnectResult(bleConnectInfo, listener, 10004);
                    });
        } catch (Exception e) {
            ConnectBaseDevice bleConnectInfo = deviceControl.getConnectedDevice();
            notifyConnectResult(bleConnectInfo, listener, 10004);
            e.printStackTrace();
        }
    }

    @Override
    public void cancelBroadcast() {
        if (broadcasting.get()) {
            AppLogger.d(TAG, String.format("mIBLEConnect.cancelBroadcast dd:%s", deviceControl.getConnectedDevice()));
            deviceControl.getConnectClient().stopAdvertising(serviceId);
            broadcasting.set(false);
        }
    }

    @Override
    public void startScan(ScanCallback callback) {
        // A repeat call while scanning is ignored, so the first callback stays in effect.
        if (scanning.get()) {
            return;
        }
        AppLogger.d(TAG, String.format("mIBLEConnect.startScan dd:%s", targetDeviceId));
        scanning.set(true);
        scanCallback = callback;
        ScanOptions scanOptions = new ScanOptions.Builder()
                .setDeviceType(0)
                .setStrategy(3)
                .build();
        // This object is registered instead of the caller's callback so found and lost events are
        // relayed through scanCallback; clearing the flag on start failure lets a later startScan
        // try again.
        deviceControl.getConnectClient().startScan(serviceId, scanOptions, this)
                .addOnSuccessListener(aVoid ->
                        AppLogger.d(TAG, String.format("mIBLEConnect.startScan dd:%s success", targetDeviceId)))
                .addOnFailureListener(e -> {
                    scanning.set(false);
                    AppLogger.e(TAG, String.format("mIBLEConnect.startScan dd:%s failed; e:", targetDeviceId), e);
                });

    }

    @Override
    public void cancelScan() {
        if (scanning.get()) {
            AppLogger.d(TAG, "mIBLEConnect.cancelScan");
            deviceControl.getConnectClient().stopScan(serviceId);
            scanning.set(false);
        }
    }

    @Override
    public boolean isScanning() {
        return scanning.get();
    }

    @Override
    public void onFound(String deviceId, ScanInfo scanInfo) {
        // The library scan keeps running after a found or lost event, so the flag stays up until
        // cancelScan stops it.
        if (scanCallback != null) {
            // Exceptions from the caller's callback are caught so they do not propagate into the
            // connect client's callback.
            try {
                scanCallback.onFound(deviceId, scanInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLost(String deviceId) {
        if (scanCallback != null) {
            try {
                scanCallback.onLost(deviceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void connect(@Nullable final BroadcastCallback listener) {
        synchronized (this) {
            // Marks this side as the initiator before the capacity check. onConnectionInitiated
            // still starts its own timeout when no connect is in progress.
            connectRequested = Boolean.TRUE;
            AppLogger.d(TAG, String.format("mIBLEConnect.connect dd:%s--->", deviceControl.getConnectedDevice()));
            this.listener = new WeakReference<>(listener);
            synchronized (this) {
                AppLogger.d(TAG, String.format("mIBLEConnect.connect dd:%s isConnectBleFull:%s isConnected:%s isConnecting:%s--->", targetDeviceId, ConnectBaseDeviceManager.getInstance().isConnectBleFull(), connected, connecting));
                // When the device manager reports BLE capacity full, the caller's listener gets
                // onBroadcastError, no connect is attempted and connecting is left unchanged.
                if (ConnectBaseDeviceManager.getInstance().isConnectBleFull()) {
                    ConnectBaseDevice bleConnectInfo = deviceControl.getConnectedDevice();
                    if (listener != null) {
                        try {
                            new HandOffConnectInfo(bleConnectInfo.getDeviceId(), bleConnectInfo.getDeviceName(), bleConnectInfo.getMacAddress(), 10002);
                            listener.onBroadcastError();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Returns with no callback at all when a link exists or is being set up.
                    if (connected.get() || connecting.get()) {
                        return;
                    }
                    // Set under the lock before the asynchronous connect, so a concurrent connect
                    // call sees it and returns.
                    connecting.set(true);
                    ConnectOptions connectOptions = new ConnectOptions.Builder().setTransferMode(0)
                            .setDataAmount(0)
                            .setServiceId(serviceId)
                            .build();
                    ConnectBaseDevice bleConnectInfo = deviceControl.getConnectedDevice();
                    AppLogger.d(TAG, String.format("mConnectClient.connect deviceName:%s dd:%s--->", bleConnectInfo.getDeviceName(), targetDeviceId));
                    // The timeout starts before the request so it covers the whole attempt;
                    // because connectRequested and connecting are both true, onConnectionInitiated
                    // does not start it a second time.
                    if (connectResultListener != null) {
                        connectResultListener.startTimeout();
                    }
                    // Success only logs; failure clears connecting and reports 10001 to the
                    // listener passed into this call.
                    deviceControl.getConnectClient().connect(DeviceTools.getDeviceName(), targetDeviceId, connectOptions, this)
                            .addOnSuccessListener(new ConnectSuccessListener(this, bleConnectInfo))
                            .addOnFailureListener(new ConnectFailureListener(this, bleConnectInfo, listener));
                }

            }
        }

    }

    @Override
    public boolean isBroadcast() {
        return broadcasting.get();
    }

    @Override
    public boolean isConnecting() {
        return connecting.get();
    }

    @Override
    public boolean isConnected() {
        return connected.get();
    }

    @Override
    public void disConnect() {
        // The timeout is stopped even when no link exists, which also cancels a pending connect
        // timeout.
        if (connectResultListener != null) {
            connectResultListener.stopTimeout();
        }
        AppLogger.d(TAG, String.format("disConnect isConnected:%s--->", connected.get()));
        // compareAndSet issues the disconnect only once per connected state; two concurrent calls
        // send a single disconnect.
        if (connected.compareAndSet(true, false)) {
            AppLogger.i(TAG, String.format("mConnectClient.disconnect dd:%s--->", targetDeviceId));
            deviceControl.getConnectClient().disconnect(serviceId, targetDeviceId);
        }
    }

    @Override
    public void onConnectionInitiated(@NonNull String deviceId, @NonNull ConnectionInfo connectionInfo) {
        AppLogger.d(TAG, String.format("onConnectionInitiated dd:%s connectionInfo:%s --->", deviceId, connectionInfo.getDeviceId()));
        // For an incoming request (connectRequested false), or a requested one that is no longer
        // connecting, the timeout starts here; after connect() both are true and it is skipped.
        if (!connectRequested || !connecting.get()) {
            if (connectResultListener != null) {
                connectResultListener.startTimeout();
            }
        }
        // Set for both outgoing and incoming connections so that handleConnectionResult accepts
        // the result.
        connecting.set(true);
        this.connectionInfo = connectionInfo;

        // The connected device takes the id reported by this callback.
        ConnectBaseDevice bleConnectInfo = deviceControl.getConnectedDevice();
        bleConnectInfo.setDeviceId(deviceId);

        // The same instance is passed to acceptConnection and returned by getIoControl.
        ioControl = new ConnectBleBaseIoControl(deviceControl, serviceId);
        AppLogger.d(TAG, "onConnectionInitiated acceptConnection mBleIoControl--->" + ioControl);
        deviceControl.getConnectClient().acceptConnection(serviceId, deviceId, ioControl)
                .addOnSuccessListener(new AcceptConnectionSuccessListener())
                .addOnFailureListener(e -> {
                    connecting.set(false);
                    AppLogger.e(TAG, "onConnectionInitiated acceptConnection failed; e:--->", e);
                });
    }

    @Override
    public void onConnectionResult(@NonNull String deviceId, @NonNull ConnectionResult connectionResult) {
        AppLogger.d(TAG, String.format("onConnectionResult isConnecting:%s dd:%s connectionResult.getStatus:%s mBleIoControl: %s--->", connecting, deviceId, connectionResult.getStatus(), ioControl));
        // No state changes here; without a wrapper the result is only logged.
        if (connectResultListener != null) {
            connectResultListener.onConnectionResult(deviceId, connectionResult);
        } else {
            AppLogger.d(TAG, "ConnectionResultWrapper is null");
        }
    }

    public void handleConnectionResult(@NonNull String deviceId, @NonNull ConnectionResult connectionResult) {
        AppLogger.d(TAG, String.format("handlerOnConnectionResult isConnecting:%s dd:%s connectionResult.getStatus:%s mBleIoControl: %s--->", connecting, deviceId, connectionResult.getStatus(), ioControl));

        //补充蓝牙连接信息
        if (deviceControl != null && deviceControl.getConnectedDevice() != null) {
            deviceControl.getConnectedDevice().supplementaryDeviceInfo(connectionResult, connectionInfo);
            ConnectBaseDeviceManager.getInstance().getCacheSelfDevicesAccount().supplementaryDeviceInfo(connectionResult, connectionInfo);

        }
        // A result that arrives while not connecting, for example after an accept failure, changes
        // no flags and notifies no one.
        if (connecting.get()) {
            switch (connectionResult.getStatus()) {
                // Statuses 0 and 201 count as success; every other status takes the failure
                // branch.
                case 0:
                case 201:
                    // An io control is created if onConnectionInitiated did not make one, so
                    // getIoControl returns non-null once connected.
                    if (ioControl == null) {
                        ioControl = new ConnectBleBaseIoControl(deviceControl, serviceId);
                    }
                    connecting.set(false);
                    connected.set(true);
                    //通知蓝牙连接成功
                    ConnectBaseDeviceManager.getInstance().onDeviceBleConnected(deviceControl);
                    AppLogger.d(TAG, String.format("onBleConnected ConnectedDevice:%s mBleIoControl:%s isIncomingConnection:%s--->",
                            deviceControl, ioControl, connectionInfo == null ? "null" : connectionInfo.isIncomingConnection()));
                    ConnectBaseDevice connectDeviceInfo = deviceControl.getConnectedDevice();
                    BroadcastCallback broadcastCallback = this.listener.get();
                    boolean isClient = connectionInfo == null ? false : connectionInfo.isIncomingConnection();
                    if (broadcastCallback != null) {
                        try {
                            new HandOffConnectInfo(connectDeviceInfo.getDeviceId(), connectDeviceInfo.getDeviceName(), connectDeviceInfo.getMacAddress(),
                                    isClient ? 0 : 0);
                            broadcastCallback.onBroadcastStopped();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Cleared so a later result does not reuse this link's details.
                    connectionInfo = null;
                    break;
                default:
                    // On failure the manager is told first, then the callback gets
                    // onBroadcastError.
                    connected.set(false);
                    //通知蓝牙连接失败
                    ConnectBaseDeviceManager.getInstance().onDeviceBleConnectFailed(deviceControl);
                    ConnectBaseDevice deviceInfo = deviceControl.getConnectedDevice();
                    BroadcastCallback callback = this.listener.get();
                    if (callback != null) {
                        try {
                            new HandOffConnectInfo(deviceInfo.getDeviceId(), deviceInfo.getDeviceName(), deviceInfo.getMacAddress(), 10001);
                            callback.onBroadcastError();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            }
            // Runs after either branch, so a result is applied at most once per connecting phase.
            connecting.set(false);
        }
    }

    @Override
    public void onTransferLayerSwitched(@NonNull String deviceId, @NonNull SwitchLayerResult switchLayerResult) {
        AppLogger.i(TAG, String.format("onTransferLayerSwitched dd:%s dataAmount:%s--->", deviceId, switchLayerResult.getDataAmount()));
    }

    @Override
    public void onDisconnected(@NonNull String deviceId, int dataAmount) {
        AppLogger.d(TAG, String.format("onDisconnected dd:%s dataAmount:%s--->", deviceId, dataAmount));
        // Only a dataAmount of 0 is treated as a full disconnect; any other value is only logged.
        if (dataAmount == 0) {
            connected.set(false);

            //通知蓝牙断连
            ConnectBaseDeviceManager.getInstance().onDeviceBleDisConnected(deviceId);
            if (ioControl != null) {
                try {
                    // Close errors are caught so the reference is still cleared and the callback
                    // still notified.
                    ioControl.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ioControl = null;

            BroadcastCallback broadcastCallback = this.listener.get();
            if (null != broadcastCallback) {
                try {
                    ConnectBaseDevice selfDeviceInfo = deviceControl.getConnectedDevice();
                    new HandOffConnectInfo(deviceId, selfDeviceInfo.getDeviceName(), selfDeviceInfo.getMacAddress(), 10003);
                    // On disconnect the callback gets onBroadcastStarted.
                    broadcastCallback.onBroadcastStarted();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void release() {
        AppLogger.d(TAG, "release --->");
        // The link is dropped first (which also stops the timeout), then advertising and scanning;
        // an exception from close below propagates and leaves connectionInfo and scanCallback set.
        disConnect();
        cancelBroadcast();
        cancelScan();
        if (ioControl != null) {
            ioControl.close();
            ioControl = null;
        }
        connectionInfo = null;
        scanCallback = null;
    }

    @Nullable
    @Override
    public IBleIoControl getIoControl() {
        // Null before any connection is initiated and after a disconnect or release.
        return ioControl;
    }

    @Override
    public String toString() {
        return "BleConnectImpl{" +
                "mServiceId='" + serviceId + '\'' +
                ", mTargetdd='" + targetDeviceId + '\'' +
                '}';
    }

    /**
     * Does nothing for a null listener; whatever the code, only onBroadcastError is called, and
     * exceptions it throws are caught.
     */
    public void notifyConnectResult(ConnectBaseDevice bleConnectInfo, BroadcastCallback listener, int connectResultType) {
        if (listener != null) {
            try {
                new HandOffConnectInfo(bleConnectInfo.getDeviceId(), bleConnectInfo.getDeviceName(), bleConnectInfo.getMacAddress(),
                        connectResultType);
                listener.onBroadcastError();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
