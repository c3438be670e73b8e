package com.vivo.aiengine.find.device.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.discovery.ScanInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK of the phone's device-finding engine (com.vivo.aiengine, not available
 * here), which reports services and devices its background scans find. The engine is not
 * rebuilt: a run plays it by calling the listeners in {@link #getResultListeners()} (e.g.
 * {@code onFoundService(scanInfo)}); {@link #reset()} drops them all between runs.
 */
public class FoundDeviceApi {

    private static final List<ScanResultListener> LISTENERS = new CopyOnWriteArrayList<>();

    private ScanResultListener resultListener;

    private FoundDeviceApi() {
    }

    public static FoundDeviceApi create(Context context) {
        return new FoundDeviceApi();
    }

    /**
     * Replaces this instance's listener.
     */
    public void setResultListener(ScanResultListener listener) {
        if (resultListener != null) {
            LISTENERS.remove(resultListener);
        }
        resultListener = listener;
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    /**
     * Stand-in control: the listeners currently set, one per instance.
     */
    public static List<ScanResultListener> getResultListeners() {
        return new ArrayList<>(LISTENERS);
    }

    /**
     * Stand-in control: forgets every listener.
     */
    public static void reset() {
        LISTENERS.clear();
    }

    /**
     * What the engine reports; each method does nothing unless overridden.
     */
    public static class ScanResultListener {

        public void onFoundService(ScanInfo scanInfo) {
        }

        public void onBleDeviceUpdate(BluetoothDevice device, ScanResult scanResult, String configJson) {
        }

        public void onFoundBleDevice(BluetoothDevice device, ScanResult scanResult, String configJson) {
        }

        public void onFoundWifiDevice(android.net.wifi.ScanResult scanResult, String configJson) {
        }

        public void onConnectionInitiated(String deviceId, ConnectionInfo connectionInfo) {
        }

        public void onConnectionResult(String deviceId, ConnectionResult connectionResult) {
        }
    }
}
