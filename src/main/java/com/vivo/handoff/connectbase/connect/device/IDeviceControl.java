package com.vivo.handoff.connectbase.connect.device;

import androidx.annotation.Nullable;

import com.vivo.handoff.connectbase.connect.device.ble.IBleConnect;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.connectbase.connect.device.io.IBleIoControl;
import com.vivo.handoff.connectbase.connect.device.io.IWiFip2pIoControl;
import com.vivo.handoff.connectbase.connect.device.io.IWlanIoControl;
import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;
import com.vivo.handoff.connectbase.connect.device.wlan.IWlanConnect;

/**
 * Per-device control used by ConnectBaseDeviceManager. getConnectedDeviceId is the key for every
 * manager map, so a null id breaks the map operations. A null getBleConnect makes the manager
 * discard a scan-cached control. disconnectBle, disconnectWiFiP2P and disConnectWlan are called by
 * disconnectAll. releaseBleAndP2P is called after a BLE disconnect has already removed the control
 * from the maps. During manager release, release() can run more than once for a control held in
 * several maps.
 */
public interface IDeviceControl {
    /**
     * 获取设备id
     *
     * @return 设备id
     */
    String getConnectedDeviceId();

    /**
     * 获取设备
     *
     * @return 设备
     */
    ConnectBaseDevice getConnectedDevice();

    /**
     * 获取{@link IBleIoControl}
     *
     * @return {@link IBleIoControl}
     */
    @Nullable
    IBleIoControl getBleIoControl();

    /**
     * 获取{@link IWiFip2pIoControl}
     *
     * @return {@link IWiFip2pIoControl}
     */
    @Nullable
    IWiFip2pIoControl getWiFiP2pIoControl();

    /**
     * 获取{@link IWlanIoControl}
     *
     * @return {@link IWlanIoControl}
     */
    @Nullable
    IWlanIoControl getWlanIoControl();

    /**
     * 获取{@link IWiFip2pConnect}
     *
     * @return {@link IWiFip2pConnect}
     */
    @Nullable
    IWiFip2pConnect getWiFip2pConnect();

    /**
     * 获取{@link IWlanConnect}
     *
     * @return {@link IWlanConnect}
     */
    @Nullable
    IWlanConnect getWlanConnect();


    /**
     * 获取{@link IBleConnect}
     *
     * @return {@link IBleConnect}
     */
    @Nullable
    IBleConnect getBleConnect();

    /**
     * 设置连接回调
     *
     * @param callback 连接回调
     */
    void setConnectCallback(final IWiFip2pConnect.ConnectWiFip2pCallBack callback);

    /**
     * 连接ble设备
     *
     * @param callback 回调{@link IBleConnect.BroadcastCallback}
     */
    void connectBle(final IBleConnect.BroadcastCallback callback);

    /**
     * 连接WiFiP2P
     */
    void connectWiFip2p(final IWiFip2pConnect.ConnectWiFip2pCallBack callback);

    /**
     * 连接WlanConnect
     */
    void connectWlan(final IWlanConnect.WlanConnectCallBack connectCallback);

    /**
     * 尝试连接"WiFiP2P"
     *
     * @param callback 连接回调{@link IWiFip2pConnect.ConnectWiFip2pCallBack}
     */
    void tryConnectWiFip2p(final IWiFip2pConnect.ConnectWiFip2pCallBack callback);

    /**
     * 判断是否已连接
     *
     * @return 如果已连接, 返回{@code true}, 否则{@code false}
     */
    boolean isConnected();

    /**
     * 判断是否已连接到 BLE
     *
     * @return 如果已连接 BLE, 返回{@code true}, 否则{@code false}
     */
    boolean isBleConnected();

    /**
     * 判断是否已连接到 WiFiP2P
     *
     * @return 如果已连接 WiFiP2P, 返回{@code true}, 否则{@code false}
     */
    boolean isWiFip2pConnected();

    /**
     * 判断是否已连接到 Wlan
     *
     * @return 如果已连接 Wlan, 返回{@code true}, 否则{@code false}
     */
    boolean isWlanConnected();

    /**
     * 断开"ble"连接
     */
    void disconnectBle();

    /**
     * 断开"WiFiP2P"连接
     */
    void disconnectWiFiP2P();

    /**
     * 断开"Wlan"连接
     */
    void disConnectWlan();

    /**
     * 释放"ble"和"WiFiP2P"连接
     */
    void releaseBleAndP2P();

    /**
     * 释放"Wlan"连接
     */
    void releaseWlan();

    /**
     * 释放资源
     */
    void release();
}
