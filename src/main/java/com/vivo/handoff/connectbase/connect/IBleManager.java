/*
 * Describes the BLE manager as callers see it: an asynchronous device-id lookup through success
 * and failure callbacks, starting and cancelling a broadcast, accepting or refusing the connection
 * behind a found broadcast, registering found-service listeners, access to the account manager,
 * and release. BleManager implements it and hands it out through getInstance.
 */
package com.vivo.handoff.connectbase.connect;

import androidx.annotation.NonNull;

import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.handoff.connectbase.connect.account.IHandOffAccountManager;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseBroadcast;
import com.vivo.handoff.connectbase.connect.device.ble.IBleConnect;
import com.vivo.handoff.connectbase.connect.device.ble.entity.RequestHandOffParams;

public interface IBleManager {

    //获取deviceId会有时延
    void getDeviceId(OnSuccessListener<String> successListener, OnFailureListener failureListener);

    void startBleBroadcast(RequestHandOffParams params, IBleConnect.BroadcastCallback callback);

    void cancelBleBroadcast();

    void refuseBleConnect(@NonNull ConnectBaseBroadcast broadcast, int reasonCode, String reason);

    void acceptBleConnect(@NonNull ConnectBaseBroadcast broadcast, IBleConnect.BroadcastCallback callback);

    void registerBleBroadcastListener(@NonNull BleManager.BleBroadcastListener listener);

    void unregisterBleBroadcastListener(@NonNull BleManager.BleBroadcastListener listener);

    IHandOffAccountManager getHandOffAccountManager();

    /**
     * In BleManager, release also clears the singleton, so init must run again before getInstance
     * can succeed.
     */
    void release();

}
