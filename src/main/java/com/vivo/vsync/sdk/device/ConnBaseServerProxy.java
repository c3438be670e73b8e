/*
 * Runs the accepting side of a connect-base link. startAdvertise registers connectionCallback with
 * the connection client. Each incoming connect then becomes a device in DeviceCache, is handed to
 * linkCallback to decide, and is taken with ensureConnect or refused with rejectConnect. Later
 * results and disconnects on the same callback update the device. openFileChannel asks for a
 * transfer-layer switch, whose result comes back through onTransferLayerSwitched.
 */
package com.vivo.vsync.sdk.device;

import android.os.Build;

import com.vivo.connect.ConnectBase;
import com.vivo.connect.ConnectionCallback;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.SwitchLayerResult;
import com.vivo.connect.discovery.AdvertiseOptions;
import com.vivo.vsync.sdk.Config;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.ChannelType;
import com.vivo.vsync.sdk.channel.IServerProxy;
import com.vivo.vsync.sdk.channel.OpCallback;

/**
 * Advertising side of the connect-base link: announces a service, asks the device manager whether
 * to take each incoming connect (onInterceptConnect), and accepts or rejects it.
 */
public class ConnBaseServerProxy extends ConnBaseBasicProxy implements IServerProxy {
    private static final String TAG = "ConnBaseServerProxy";

    private final ConnectionCallback connectionCallback = new ConnectionCallback() {
        @Override
        public void onConnectionInitiated(String deviceId, ConnectionInfo connectionInfo) {
            LinkLogger.i(TAG, "onConnectionInitiated:" + deviceId);
            // getOrCreateDevice binds the device to this proxy only if no proxy met it before.
            IDevice device = DeviceCache.getInstance().getOrCreateDevice(deviceId, ConnBaseServerProxy.this);
            device.setConnectInfo(ConnBaseUtil.transfer(connectionInfo));
            // Without a linkCallback nothing is asked, so neither ensureConnect nor rejectConnect
            // is reached from here.
            if (linkCallback != null) {
                linkCallback.onDeviceConnecting(device, ConnAction.REMOTE_DO_CONNECT_REQUEST);
                linkCallback.onInterceptConnect(device);
            }
        }

        @Override
        public void onConnectionResult(String deviceId, ConnectionResult connectionResult) {
            LinkLogger.i(TAG, "onConnectionResult:" + deviceId + "," + connectionResult.getStatus());
            // Created if missing, so a result for a device never seen in onConnectionInitiated
            // still has a device to update.
            IDevice device = DeviceCache.getInstance().getOrCreateDevice(deviceId, ConnBaseServerProxy.this);
            if (ConnBaseUtil.isConnect(connectionResult.getStatus())) {
                // On success the function code is sent and the time recorded before the device is
                // marked connected. Any other status, say 5, maps to CONNECT_FAIL for
                // onDisconnect.
                sendFunctionCode(deviceId);
                connectedTime = System.currentTimeMillis();
                setConnectSuccess(device, ConnAction.REMOTE_DO_CONNECT_REQUEST);
            } else {
                onDisconnect(device, ConnBaseUtil.transfer(connectionResult.getStatus()), ConnAction.CONNECT_FAIL);
            }
        }

        @Override
        public void onDisconnected(String deviceId, int channel) {
            LinkLogger.i(TAG, "onDisconnected:" + deviceId + ",channel:" + channel);
            IDevice device = DeviceCache.getInstance().getDeviceById(deviceId);
            // Channel 0 ends the whole link, but only for a known device; channel 1 only resets
            // wifiConnState, and any other channel is ignored.
            if (channel == 0 && device != null) {
                onDisconnect(device, ErrorCode.UNKNOWN, ConnAction.DISCONNECT);
            } else if (channel == 1) {
                wifiConnState = ConnState.DISCONNECTED;
            }
        }

        @Override
        public void onTransferLayerSwitched(String deviceId, SwitchLayerResult switchLayerResult) {
            // Only a switch with amount 1, the value openFileChannel asks for, and a connected
            // status (0 or 201) leads to dispatchWifiConnectSuccess; anything else calls nothing
            // here.
            if (switchLayerResult.getDataAmount() == 1 && ConnBaseUtil.isConnect(switchLayerResult.getStatus())) {
                dispatchWifiConnectSuccess(ChannelType.File);
            }
        }
    };

    public ConnBaseServerProxy(LocalDeviceManager localDeviceManager, Config config) {
        super(localDeviceManager, config);
    }

    /**
     * SUCCESS once asked; a failure to advertise is only logged.
     */
    @Override
    public ErrorCode startAdvertise(AdvertiseConfig advertiseConfig) {
        AdvertiseOptions options = new AdvertiseOptions.Builder()
                .setAdvertiseTimeOut(advertiseConfig.timeout)
                .build();
        // Build.MODEL is the advertised name; the returned SUCCESS means only that advertising was
        // asked for.
        ConnectBase.getConnectionClient(getContext()).startAdvertising(Build.MODEL, advertiseConfig.serviceId,
                options, connectionCallback).addOnFailureListener(e -> LinkLogger.e(TAG, "startAdvertise fail", e));
        return ErrorCode.SUCCESS;
    }

    @Override
    public void stopAdvertise(String serviceId) {
        ConnectBase.getConnectionClient(getContext()).stopAdvertising(serviceId);
    }

    @Override
    public void ensureConnect(IDevice device) {
        acceptPayloadListener(device.getDeviceId(), config.getServiceId());
    }

    @Override
    public void rejectConnect(IDevice device) {
        ConnectBase.getConnectionClient(getContext()).rejectConnection(device.getBaseServiceId(), device.getDeviceId());
    }

    @Override
    public void openFileChannel(IDevice device, OpCallback callback) {
        // The callback is queued before the switch is asked for, so it is already waiting when the
        // result arrives.
        addWifiConnectOpCallback(callback);
        ConnectBase.getConnectionClient(getContext()).switchTransferLayer(device.getBaseServiceId(),
                device.getDeviceId(), 1);
    }
}
