package com.vivo.handoff.connectbase.connect.device.wifip2p;

import androidx.annotation.Nullable;

import com.vivo.handoff.connectbase.listener.ConnectResultListener;
import com.vivo.handoff.connectbase.connect.device.io.IWiFip2pIoControl;

/**
 * Wifi Direct连接
 */
public interface IWiFip2pConnect {

    /**
     * In WiFip2pConnectImpl this is null until a connection is initiated, and null again after a
     * disconnect or release.
     */
    @Nullable
    IWiFip2pIoControl getIoControl();

    /**
     * 连接
     */
    void connect(@Nullable IWiFip2pConnect.ConnectWiFip2pCallBack callBack);

    /**
     * 断开连接
     */
    void disConnect();

    /**
     * 设置监听状态回调
     */
    void setConnectCallback(IWiFip2pConnect.ConnectWiFip2pCallBack callBack);

    /**
     * 设置连接结果监听
     * @param listener 连接监听
     */
    void setConnectResultLister(ConnectResultListener listener);

    /**
     * Connected and connecting are tracked separately. In WiFip2pConnectImpl, connect() does
     * nothing while either one is set.
     */
    boolean isConnected();

    boolean isConnecting();

    void release();

    /**
     * 状态回调接口
     */
    interface ConnectWiFip2pCallBack {

        /**
         * 断开连接回调
         * @param dd 对端设备 ID
         */
        void onDisconnected(String dd);

        /**
         * 连接失败回调
         * @param dd 对端设备 ID
         * @param resultStatus 失败原因
         */
        void onConnectedFailed(String dd, int resultStatus);

        /**
         * 连接成功回调
         * @param dd 对端设备 ID
         * @param remoteIpAddress 对端 IP 地址
         */
        void onConnected(String dd, String remoteIpAddress);
    }
}
