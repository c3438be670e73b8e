/*
 * Declares the operations of a connect client around two keys, a service id and a device id:
 * discovery by scanning and advertising, setting up and tearing down connections, payload
 * transfer, account and authorization checks, and advertise configuration. Most calls return a
 * Task. Those returning void give the caller nothing to wait on, and ongoing events come through
 * the callbacks passed in or registered by the setters.
 */
package com.vivo.connect;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;

import com.vivo.connect.discovery.AdvertiseOptions;
import com.vivo.connect.discovery.ScanCallback;
import com.vivo.connect.discovery.ScanOptions;
import com.vivo.connect.parames.CommonOptions;
import com.vivo.connect.sdk.advertise.AdvertiseConfig;
import com.vivo.connect.tasks.Task;
import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadCallback;

/**
 * The client of the phone's connectivity service (BLE and Wi-Fi links between devices), handed
 * out by {@link ConnectBase#getConnectionClient}. Each call is carried out by the service; the
 * returned task settles from its reply on the main looper.
 */
public abstract class ConnectClient {

    /**
     * Told whether the connection info checked by {@link #checkConnectInfo} holds.
     */
    public interface ConnectInfoCallback {
        void onResult(boolean result);
    }

    public abstract int getConnectBaseVersion();

    /**
     * Scanning and advertising are keyed by service id; the matching stop call takes the same id
     * and returns no task.
     */
    public abstract Task<Void> startScan(String serviceId, ScanOptions scanOptions, ScanCallback scanCallback);

    public abstract void stopScan(String serviceId);

    public abstract Task<Void> startAdvertising(String endPointName, String serviceId, AdvertiseOptions advertiseOptions, ConnectionCallback connectionCallback);

    public abstract void stopAdvertising(String serviceId);

    /**
     * Takes the platform's own BLE advertising types instead of the SDK's options.
     */
    public abstract Task<Void> startOriginalAdvertising(String endPointName, AdvertiseSettings advertiseSettings, AdvertiseData advertiseData, AdvertiseData scanResponse, AdvertiseCallback callback);

    public abstract Task<Void> stopOriginalAdvertising(String serviceId);

    /**
     * Many calls come in two overloads: one keyed by serviceId and deviceId strings, and one
     * taking an options object.
     */
    public abstract void setConnectionCallback(String serviceId, ConnectionCallback listener);

    public abstract void setConnectionCallback(ConnectOptions options, ConnectionCallback connectionCallback);

    public abstract Task<Void> connect(String endPointName, String deviceId, ConnectOptions connectOptions, ConnectionCallback listener);

    /**
     * Accepting a connection takes a PayloadCallback; rejecting one needs none.
     */
    public abstract Task<Void> acceptConnection(String serviceId, String deviceId, PayloadCallback payloadCallback);

    public abstract Task<Void> acceptConnection(CommonOptions options, PayloadCallback payloadCallback);

    public abstract Task<Void> rejectConnection(String serviceId, String deviceId);

    public abstract Task<Void> rejectConnection(CommonOptions commonOptions);

    /**
     * disconnect returns nothing, while disconnectP2p returns a task to wait on.
     */
    public abstract void disconnect(String serviceId, String deviceId);

    public abstract void disconnect(CommonOptions commonOptions);

    public abstract Task<Void> disconnectP2p(String serviceId, String deviceId);

    public abstract Task<Void> disconnectP2p(CommonOptions commonOptions);

    public abstract Task<String> getConnectedP2pInfo();

    /**
     * dataAmount is passed along with the payload; switchTransferLayer takes the same kind of
     * value for a connection.
     */
    public abstract Task<Void> sendPayload(String deviceId, String serviceId, Payload payload, int dataAmount);

    /**
     * A transfer is cancelled by the payloadId it was sent under.
     */
    public abstract Task<Void> cancelTransmit(String deviceId, String serviceId, long payloadId);

    public abstract Task<Void> switchTransferLayer(String serviceId, String deviceId, int dataAmount);

    public abstract Task<Void> notifyUseBleConnect(boolean useBle);

    public abstract Task<String> getDeviceId();

    /**
     * Account state can be asked for once through isAccountLogin, or followed over time through
     * setAccountsUpdateCallback.
     */
    public abstract Task<Boolean> isAccountLogin();

    public abstract void setAccountsUpdateCallback(AccountsUpdateCallback accountsUpdateCallback);

    public abstract Task<Void> showAccountLoginPrompt(String serviceId, AccountLoginCallback callback);

    public abstract Task<Boolean> openAuthorization(CheckAuthorizationCallback callback);

    public abstract Task<Boolean> checkAppAuthorization();

    /**
     * Advertise configs are added as objects, then removed, disabled, enabled or read back by
     * their service id.
     */
    public abstract void addAdvertiseConfig(AdvertiseConfig config);

    public abstract void removeAdvertiseConfig(String serviceId);

    public abstract void disableAdvertiseConfigByServiceID(String serviceId);

    public abstract void enableAdvertiseConfigByServiceID(String serviceId);

    public abstract Task<String> getAdvertiseConfigByServiceID(String serviceId);

    public abstract Task<Void> checkConnectState(String serviceId, String deviceId, CheckConnectStateCallback callback);

    public abstract Task<Void> checkConnectInfo(ConnectInfoCallback callback);

    public abstract void setServiceListener(ConnectServiceListener listener);

    /**
     * ConnectBase calls this on the client it is about to replace.
     */
    public abstract void release();
}
