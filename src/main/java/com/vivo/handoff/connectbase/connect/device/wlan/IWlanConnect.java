/*
 * Defines the lifecycle of one WLAN connection on top of the connect client's ConnectionCallback,
 * so an implementation receives the client's connection events directly. Callers start or end the
 * link, ask for its state and its I/O channel, and attach both a result listener and a
 * WlanConnectCallBack that reports connected, failed and disconnected outcomes.
 */
package com.vivo.handoff.connectbase.connect.device.wlan;

import androidx.annotation.Nullable;

import com.vivo.connect.ConnectionCallback;
import com.vivo.handoff.connectbase.listener.ConnectResultListener;
import com.vivo.handoff.connectbase.connect.device.ble.entity.HandOffConnectInfo;
import com.vivo.handoff.connectbase.connect.device.io.IWlanIoControl;

public interface IWlanConnect extends ConnectionCallback{
    void connect(WlanConnectCallBack callBack);

    void disConnect();

    @Nullable
    IWlanIoControl getIoControl();

    boolean isConnected();

    boolean isConnecting();

    void release();

    void setConnectResultLister(ConnectResultListener listener);

    void setWlanConnectCallBack(WlanConnectCallBack callBack);

    public interface WlanConnectCallBack {
        void onConnected(HandOffConnectInfo connectInfo, boolean isIncoming);

        void onConnectedFailed(HandOffConnectInfo connectInfo);

        void onDisconnected(HandOffConnectInfo connectInfo);
    }

}
