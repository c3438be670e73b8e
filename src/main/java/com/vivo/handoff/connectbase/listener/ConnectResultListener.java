/*
 * Receives the connection result for a device id; both connection result wrappers implement it.
 */
package com.vivo.handoff.connectbase.listener;

import androidx.annotation.NonNull;

import com.vivo.connect.ConnectionResult;

/**
 * 设备连接结果监听接口
 */
public interface ConnectResultListener {
    void onConnectionResult(@NonNull String deviceId, ConnectionResult connectionResult);
}
