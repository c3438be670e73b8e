/*
 * Holds the BLE, Wi-Fi P2P and WLAN connections for one device. The constructor builds all three
 * and hooks them up by device id: BLE is registered with the device manager's observer, and each
 * transport is given to its result wrapper. The connect methods check each transport's atomic
 * connected and connecting flags, and only a transport that is neither gets its `connect` called.
 * `connectWiFip2p` also requires BLE to be connected first. The release methods release each
 * transport and null its field, after which the getters return null, the `is...Connected` methods
 * return false and the connect calls are ignored.
 */
package com.vivo.handoff.connectbase.connect.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Logger;

import com.vivo.connect.ConnectBase;
import com.vivo.connect.ConnectClient;
import com.vivo.handoff.connectbase.ble.BleConnectionResultWrapper;
import com.vivo.handoff.connectbase.wifip2p.WifiP2pConnectionResultWrapper;
import com.vivo.handoff.connectbase.connect.device.ble.BleConnectImpl;
import com.vivo.handoff.connectbase.connect.device.ble.IBleConnect;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.connectbase.connect.device.io.IBleIoControl;
import com.vivo.handoff.connectbase.connect.device.io.IWiFip2pIoControl;
import com.vivo.handoff.connectbase.connect.device.io.IWlanIoControl;
import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;
import com.vivo.handoff.connectbase.connect.device.wifip2p.WiFip2pConnectImpl;
import com.vivo.handoff.connectbase.connect.device.wlan.IWlanConnect;
import com.vivo.handoff.connectbase.connect.device.wlan.WlanConnectImpl;
import com.vivo.handoff.connectbase.connection.WlanConnectionResultWrapper;

public class ConnectBaseDeviceControl implements IDeviceControl {
    /**
     * Service id passed to the BLE and Wi-Fi P2P transports. With the three-argument constructor
     * it is passed to WLAN as well.
     */
    public final String bleServiceId;
    public BleConnectImpl bleConnect;
    public WiFip2pConnectImpl wifiP2pConnect;
    public WlanConnectImpl wlanConnect;
    public ConnectBaseDevice connectedDevice;
    public ConnectClient connectClient;
    public Context context;

    public static void L(final String format, final Object... args) {
        Logger.error("TestLaunch_ConnectBaseDeviceControl", String.format(format, args));
    }

    /**
     * `connectBaseDevice` must be non-null, because its device id is read here. The transports are
     * created before they are registered, since registration passes them along. The three wrapper
     * objects are created but not stored by this class.
     */
    public ConnectBaseDeviceControl(@NonNull final Context context, @NonNull final ConnectBaseDevice connectBaseDevice, final String bleServiceId_sppId) {
        this.context = context;
        this.bleServiceId = bleServiceId_sppId;
        this.connectedDevice = connectBaseDevice;
        connectClient = ConnectBase.getConnectionClient(context);
        wifiP2pConnect = new WiFip2pConnectImpl(this, bleServiceId_sppId);
        bleConnect = new BleConnectImpl(this, bleServiceId_sppId);
        wlanConnect = new WlanConnectImpl(this, bleServiceId_sppId);
        ConnectBaseDeviceManager connectBaseDeviceManager = ConnectBaseDeviceManager.getInstance();
        connectBaseDeviceManager.observerBleDeviceConnect(connectedDevice.getDeviceId(), bleConnect);
        new WlanConnectionResultWrapper(connectedDevice.getDeviceId(), wlanConnect);
        new BleConnectionResultWrapper(connectedDevice.getDeviceId(), bleConnect);
        new WifiP2pConnectionResultWrapper(connectedDevice.getDeviceId(), wifiP2pConnect);
    }

    /**
     * Same wiring as the other constructor, except that WLAN gets `serviceId` while BLE and P2P
     * get `bleSppId`.
     */
    public ConnectBaseDeviceControl(@NonNull final Context context, @NonNull final ConnectBaseDevice connectBaseDevice, final String bleSppId, final String serviceId) {
        this.context = context;
        this.bleServiceId = bleSppId;
        this.connectedDevice = connectBaseDevice;
        this.connectClient = ConnectBase.getConnectionClient(context);
        this.wifiP2pConnect = new WiFip2pConnectImpl(this, bleSppId);
        this.bleConnect = new BleConnectImpl(this, bleSppId);
        this.wlanConnect = new WlanConnectImpl(this, serviceId);
        ConnectBaseDeviceManager connectBaseDeviceManager = ConnectBaseDeviceManager.getInstance();
        connectBaseDeviceManager.observerBleDeviceConnect(this.connectedDevice.getDeviceId(), this.bleConnect);
        new WlanConnectionResultWrapper(this.connectedDevice.getDeviceId(), this.wlanConnect);
        new BleConnectionResultWrapper(this.connectedDevice.getDeviceId(), this.bleConnect);
        new WifiP2pConnectionResultWrapper(this.connectedDevice.getDeviceId(), this.wifiP2pConnect);
    }

    @Override
    public void connectBle(IBleConnect.BroadcastCallback callback) {
        // Ignored while a BLE link is up or still being set up, so repeated calls never start a
        // second attempt. It is also ignored after `releaseBleAndP2P`. When the call is ignored,
        // the callback is never invoked.
        if (bleConnect == null || bleConnect.connected.get() || bleConnect.connecting.get()) {
            L("ConnectBaseDevice.connectBle ignore; IBLEConnect.isConnected:%s IBLEConnect.isConnecting:%s"
                    , (bleConnect == null ? "null" : bleConnect.connected.get())
                    , (bleConnect == null ? "null" : bleConnect.connecting.get()));
        } else {
            L("ConnectBaseDevice.connectBle----->");
            bleConnect.connect(callback);
        }
    }

    @Override
    public void connectWiFip2p(IWiFip2pConnect.ConnectWiFip2pCallBack callBack) {
        // Only starts when BLE is connected and P2P is idle. For example, with BLE connected and
        // P2P neither connected nor connecting, the connect runs. If BLE is not yet connected, the
        // call only logs and returns without invoking `callBack`.
        if (bleConnect == null || !bleConnect.connected.get()
                || wifiP2pConnect == null || wifiP2pConnect.connected.get() || wifiP2pConnect.connecting.get()) {
            L("ConnectBaseDevice.connectWiFip2p ignore; BLE.isConnected:%s WiFi.isConnected:%s", (bleConnect == null ? "null" : bleConnect.connected.get()),
                    (wifiP2pConnect == null ? "null" : wifiP2pConnect.connected.get())
            );
        } else {
            L("ConnectBaseDevice.connectWiFip2p----->", (bleConnect.connected.get()), (wifiP2pConnect.connected.get()));
            wifiP2pConnect.connect(callBack);
        }
    }

    @Override
    public void disconnectWiFiP2P() {
        if (wifiP2pConnect != null) {
            L("ConnectBaseDevice.disconnectWiFiP2P dd:%s", this.connectedDevice.getDeviceId());
            wifiP2pConnect.disConnect();
        } else {
            L("ConnectBaseDevice.disconnectWiFiP2P ignore; mIWiFiP2PConnect = null");
        }
    }

    @Override
    public void connectWlan(IWlanConnect.WlanConnectCallBack callback) {
        // WLAN exposes `connectingFlag`/`connectedFlag` rather than the `connecting`/`connected`
        // fields used by BLE and P2P. A connect is skipped if either flag is set.
        if (wlanConnect == null || wlanConnect.connectingFlag.get() || wlanConnect.connectedFlag.get()) {
            L("Wlan_ ConnectBaseDevice.connectWlan ignore; mIWlanConnect.isConnected:%s mIWlanConnect.isConnecting:%s"
                    , (wlanConnect == null ? "null" : wlanConnect.connectedFlag.get() + " device:" + connectedDevice)
                    , (wlanConnect == null ? "null" : wlanConnect.connectingFlag.get())
            );
        } else {
            L("Wlan_ ConnectBaseDevice.connectWlan----->");
            wlanConnect.connect(callback);
        }
    }

    @Override
    public void disConnectWlan() {
        if (wlanConnect != null) {
            L("ConnectBaseDevice.disConnectWlan dd:%s", this.connectedDevice.getDeviceId());
            // The WLAN transport stays allocated after disconnecting; only `releaseWlan` drops it.
            wlanConnect.disConnect();
        } else {
            L("ConnectBaseDevice.disConnectWlan ignore; mIWlanConnect = null");
        }
    }

    @Override
    public void disconnectBle() {
        if (bleConnect != null) {
            L("ConnectBaseDevice.disconnectBle dd:%s ----->", connectedDevice.getDeviceId());
            bleConnect.disConnect();
        } else {
            // `connectedDevice` is null-checked only on this path, since `release()` nulls it
            // together with `bleConnect`.
            L("ConnectBaseDevice.disconnectBle ignore; dd:%s", (connectedDevice == null ? "null" : connectedDevice.getDeviceId()));
        }
    }

    @Override
    public ConnectBaseDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * Throws `NullPointerException` after `release()`, which nulls `connectedDevice`.
     */
    @Override
    public String getConnectedDeviceId() {
        return connectedDevice.getDeviceId();
    }

    @Override
    @Nullable
    public IBleConnect getBleConnect() {
        return bleConnect;
    }

    /**
     * Returns the same object as `getBleConnect`. `getIWiFiP2PConnect` below likewise mirrors
     * `getWiFip2pConnect`.
     */
    public IBleConnect getIBLEConnect() {
        return bleConnect;
    }

    public IWiFip2pConnect getIWiFiP2PConnect() {
        return wifiP2pConnect;
    }

    @Override
    @Nullable
    public IWiFip2pConnect getWiFip2pConnect() {
        return wifiP2pConnect;
    }

    @Override
    @Nullable
    public IWlanConnect getWlanConnect() {
        return wlanConnect;
    }

    @Override
    @Nullable
    public IBleIoControl getBleIoControl() {
        // The IO controls come from each transport's `ioControl` field, so each one is null once
        // its transport has been released.
        return bleConnect != null ? bleConnect.ioControl : null;
    }

    @Override
    @Nullable
    public IWiFip2pIoControl getWiFiP2pIoControl() {
        return wifiP2pConnect != null ? wifiP2pConnect.ioControl : null;
    }


    @Override
    @Nullable
    public IWlanIoControl getWlanIoControl() {
        return wlanConnect != null ? wlanConnect.ioControl : null;
    }

    @Override
    public boolean isBleConnected() {
        return bleConnect != null && bleConnect.connected.get();
    }

    /**
     * Reflects only the BLE link. A device with only WLAN or P2P up reports false here.
     */
    @Override
    public boolean isConnected() {
        return bleConnect != null && bleConnect.connected.get();
    }

    @Override
    public boolean isWiFip2pConnected() {
        return wifiP2pConnect != null && wifiP2pConnect.connected.get();
    }

    @Override
    public boolean isWlanConnected() {
        return wlanConnect != null && wlanConnect.connectedFlag.get();
    }

    /**
     * Transports are released while `connectClient` and `context` are still set, and only then are
     * the shared references cleared.
     */
    @Override
    public void release() {
        L("ConnectBaseDeviceControl release");
        releaseBleAndP2P();
        releaseWlan();
        connectClient = null;
        connectedDevice = null;
        context = null;
    }

    @Override
    public void releaseBleAndP2P() {
        L("ConnectBaseDeviceControl releaseBleAndP2P");
        // BLE and P2P are released together, while WLAN is released separately by `releaseWlan`.
        // This lets a caller drop BLE and P2P and keep WLAN running.
        if (bleConnect != null) {
            bleConnect.release();
            bleConnect = null;
        }
        if (wifiP2pConnect != null) {
            wifiP2pConnect.release();
            wifiP2pConnect = null;
        }
    }

    @Override
    public void releaseWlan() {
        L("ConnectBaseDeviceControl releaseWlan");
        if (wlanConnect != null) {
            wlanConnect.release();
            wlanConnect = null;
        }
    }

    /**
     * Installs the P2P callback without starting a connection. It has no effect once P2P has been
     * released.
     */
    @Override
    public void setConnectCallback(IWiFip2pConnect.ConnectWiFip2pCallBack connectWiFiP2PCallBack) {
        if (wifiP2pConnect != null) {
            wifiP2pConnect.setConnectCallback(connectWiFiP2PCallBack);
        }
    }

    @Override
    public String toString() {
        return "ConnectBaseDeviceControl{" +
                "mConnectDevice=" + connectedDevice +
                ", mIBLEConnect=" + bleConnect +
                ", mIWiFiP2PConnect=" + wifiP2pConnect +
                ", mIWlanConnect=" + wlanConnect +
                '}';
    }

    @Override
    public void tryConnectWiFip2p(IWiFip2pConnect.ConnectWiFip2pCallBack callBack) {
        // Unlike `connectWiFip2p`, this does not require BLE to be connected. It only checks P2P's
        // own flags.
        if (wifiP2pConnect == null || wifiP2pConnect.connecting.get() || wifiP2pConnect.connected.get()) {
            L("ConnectBaseDevice.tryConnectWiFip2p ignore; IWiFiP2PConnect.isConnected:%s IWiFiP2PConnect.isConnecting:%s"
                    , (wifiP2pConnect == null ? "null" : wifiP2pConnect.connected.get())
                    , (wifiP2pConnect == null ? "null" : wifiP2pConnect.connecting.get())
            );
        } else {
            L("ConnectBaseDevice.tryConnectWiFip2p----->");
            wifiP2pConnect.connect(callBack);
        }
    }

    /**
     * Returns null after `release()`, and so does `getConnectClient`.
     */
    public Context getContext() {
        return context;
    }

    public String getBleServiceId() {
        return bleServiceId;
    }

    public ConnectClient getConnectClient() {
        return connectClient;
    }
}
