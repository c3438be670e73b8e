/*
 * Receives FoundDeviceApi scan callbacks and routes them into the app. Each found service first
 * runs all registered launch hooks and then hands the scan info to the BleManager singleton.
 * Connection-initiated and connection-result events go to ConnectBaseDeviceManager, while BLE and
 * Wi-Fi device sightings are only logged. Every override calls the superclass before its own work.
 * BleManager is initialized in the constructor, before any callback on this instance can reach
 * BleManager.getInstance().
 */
package com.vivo.handoff.connectbase.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.annotation.NonNull;

import com.vivo.aiengine.find.device.sdk.FoundDeviceApi;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.handoff.connectbase.connect.BleManager;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceManager;
import com.vivo.handoff.connectbase.launch.ConnectBaseLaunchManager;

import app.log.Logger;

public class DefaultScanResultListener extends FoundDeviceApi.ScanResultListener {
    private static final String TAG = "ScanResultListener";
    private final Context mContext;
    public DefaultScanResultListener(@NonNull Context context) {
        // Keeps the application context rather than the one passed in, and initializes BleManager
        // with it.
        this.mContext = context.getApplicationContext();
        BleManager.init(this.mContext);
    }
    /**
     * debug writes at error level and info at warn level, despite their names.
     */
    private void debug(String format, Object... args) {
        Logger.error(TAG, String.format(format, args));
    }
    private void info(String format, Object... args) {
        Logger.warn(TAG, String.format(format, args));
    }
    @Override
    public void onFoundService(ScanInfo scanInfo) {
        super.onFoundService(scanInfo);
        // The launch hooks run on every found service, not only the first, because
        // ConnectBaseLaunchManager keeps no guard. The cast that follows requires
        // BleManager.getInstance() to return a BleManager.
        ConnectBaseLaunchManager.getInstance().onLaunch(mContext);
        debug("onFoundService scanInfo.dd:%s deviceName:%s", scanInfo.getDeviceId(), scanInfo.getDeviceName());
        ((BleManager) BleManager.getInstance()).receiveFoundService(scanInfo, this.mContext);
    }
    @Override
    public void onBleDeviceUpdate(BluetoothDevice bluetoothDevice, ScanResult scanResult, String configJson) {
        super.onBleDeviceUpdate(bluetoothDevice, scanResult, configJson);
        info("onBleDeviceUpdate scanResult:%s ", scanResult);
    }
    @Override
    public void onFoundBleDevice(BluetoothDevice bluetoothDevice, ScanResult scanResult, String configJson) {
        super.onFoundBleDevice(bluetoothDevice, scanResult, configJson);
        info("onFoundBleDevice scanResult:%s ", scanResult);
    }
    @Override
    public void onFoundWifiDevice(android.net.wifi.ScanResult scanResult, String configJson) {
        super.onFoundWifiDevice(scanResult, configJson);
        info("onFoundWifiDevice scanResult:%s configJson:%s", scanResult, configJson);
    }
    @Override
    public void onConnectionInitiated(String deviceId, ConnectionInfo connectionInfo) {
        super.onConnectionInitiated(deviceId, connectionInfo);
        debug("onConnectionInitiated dd:%s connectionInfo:%s", deviceId, connectionInfo);
        // The event is logged and then forwarded unchanged.
        ConnectBaseDeviceManager.getInstance().onObservedBleConnectionInitiated(deviceId, connectionInfo);
    }
    @Override
    public void onConnectionResult(String deviceId, ConnectionResult connectionResult) {
        super.onConnectionResult(deviceId, connectionResult);
        debug("onConnectionResult dd:%s result:%s", deviceId, connectionResult);
        // The event is logged and then forwarded unchanged.
        ConnectBaseDeviceManager.getInstance().onObservedBleConnectionResult(deviceId, connectionResult);
    }
}
