/*
 * Keeps one shared registry of per-device connection controllers, grouped by transport (BLE, WiFi
 * P2P, WLAN), plus a cache of controllers created before any connection exists. The provider
 * methods search the connected maps and then the cache for a device id, and build a controller
 * only when none is found. Connection events then add controllers to or remove them from the
 * transport maps, and the BLE and WLAN events also drop the cache entry. WiFi P2P and WLAN events
 * go out to every registered listener, while BLE connection events go to one callback per device
 * id. release() disconnects and releases the connected controllers, empties every collection and
 * resets the singleton, so the next getInstance() builds a fresh manager.
 */
package com.vivo.handoff.connectbase.connect.device;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Logger;

import com.vivo.connect.ConnectionCallback;
import com.vivo.connect.ConnectionInfo;
import com.vivo.connect.ConnectionResult;
import com.vivo.connect.discovery.ScanInfo;
import com.vivo.handoff.connectbase.connect.device.ble.entity.HandOffConnectInfo;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;
import com.vivo.handoff.connectbase.connect.device.wlan.IWlanConnect;
import com.vivo.handoff.connectbase.model.DeviceKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectBaseDeviceManager {
    /**
     * Set lazily by getInstance and set back to null at the end of release.
     */
    public static ConnectBaseDeviceManager instance;
    /**
     * Device ids seen by WLAN discovery, each mapped to a DeviceKey whose value is that same id;
     * filled by onWlanFound and emptied by onWlanLost or release.
     */
    public final ConcurrentHashMap<String, DeviceKey>
            foundWlanDevices = new ConcurrentHashMap<String, DeviceKey>();
    /**
     * Holds the first controller reported for each id by onDeviceBleConnected; a later report for
     * the same id does not replace it.
     */
    public final ConcurrentHashMap<String,
            ConnectBaseDeviceControl> connectedBleDevices = new ConcurrentHashMap<String,
                    ConnectBaseDeviceControl>();
    /**
     * Unlike the BLE map, a new P2P connection report overwrites any controller already stored for
     * that id.
     */
    public final ConcurrentHashMap<String,
            ConnectBaseDeviceControl> connectedWiFip2pDevices =
            new ConcurrentHashMap<String, ConnectBaseDeviceControl>();
    /**
     * Written by onWlanConnected with overwrite, and removed on WLAN failure or disconnect.
     */
    public final ConcurrentHashMap<String,
            ConnectBaseDeviceControl> connectedWlanDevices = new ConcurrentHashMap<String,
            ConnectBaseDeviceControl>();

    /**
     * One observer per device id; registering again for the same id replaces the earlier observer,
     * and the entry stays until BLE disconnect or release.
     */
    public final ConcurrentHashMap<String, ConnectionCallback>
            bleConnectionCallbacks = new ConcurrentHashMap<String, ConnectionCallback>();
    /**
     * Controllers handed out by the provider methods before a connection result; BLE and WLAN
     * outcomes remove the entry for that id.
     */
    public final ConcurrentHashMap<String, ConnectBaseDeviceControl>
            deviceControlCache = new ConcurrentHashMap<String, ConnectBaseDeviceControl>();

    /**
     * Guarded by synchronizing on the list itself; event methods notify a copy, so a listener may
     * add or remove listeners during its callback.
     */
    public final ArrayList<IWiFip2pConnect.ConnectWiFip2pCallBack>
            wifiP2pConnectCallBacks = new ArrayList<IWiFip2pConnect.ConnectWiFip2pCallBack>();
    /**
     * Each WLAN event method notifies these listeners in list order; only release clears the list.
     */
    public final ArrayList<IWlanConnect.WlanConnectCallBack>
            wlanConnectCallBacks = new ArrayList<IWlanConnect.WlanConnectCallBack>();

    /**
     * A single device object created with the manager; the same instance is returned on every
     * getCacheSelfDevicesAccount call, so callers share its state.
     */
    public final ConnectBaseDevice cacheSelfDevice = new ConnectBaseDevice();

    /**
     * Called once a connection outcome is known, so the pre-connection entry for the id is
     * dropped; null or empty ids are ignored.
     */
    public final void removeScanCacheDevice(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            log("providerScanDeviceControl doRemoveScanCacheDevice dd:%s", deviceId);
            deviceControlCache.remove(deviceId);
        }
    }


    /**
     * Null callbacks and callbacks already present (by equals) are skipped, so a listener is
     * notified once per event.
     */
    public void addWiFip2pConnectCallBack(IWiFip2pConnect.ConnectWiFip2pCallBack callback) {
        synchronized (wifiP2pConnectCallBacks) {
            if (null != callback && !wifiP2pConnectCallBacks.contains(callback)) {
                wifiP2pConnectCallBacks.add(callback);
            }
        }
    }

    /**
     * Copies the list while holding its lock, so listeners run without the lock held.
     */
    private List<IWiFip2pConnect.ConnectWiFip2pCallBack> snapshotWiFip2pCallBacks() {
        synchronized (wifiP2pConnectCallBacks) {
            return new ArrayList<IWiFip2pConnect.ConnectWiFip2pCallBack>(wifiP2pConnectCallBacks);
        }
    }

    /**
     * Controllers in the BLE map get both their BLE and WiFi P2P links disconnected, and WLAN
     * controllers get their WLAN link disconnected; no map entries are removed here.
     */
    public void disconnectAll() {
        log("disconnectAll----->");
        Iterator<Map.Entry<String, ConnectBaseDeviceControl>> iterator =
                connectedBleDevices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConnectBaseDeviceControl> entry = iterator.next();
            ConnectBaseDeviceControl deviceControl = entry.getValue();
            if (null != deviceControl) {
                deviceControl.disconnectBle();
                deviceControl.disconnectWiFiP2P();
            }
        }
        Iterator<Map.Entry<String, ConnectBaseDeviceControl>> wlanIterator =
                connectedWlanDevices.entrySet().iterator();
        while (wlanIterator.hasNext()) {
            Map.Entry<String, ConnectBaseDeviceControl> entry = wlanIterator.next();
            ConnectBaseDeviceControl deviceControl = entry.getValue();
            if (null != deviceControl) {
                deviceControl.disConnectWlan();
            }
        }
    }

    /**
     * Never null: the field is final and set when the manager is built.
     */
    @NonNull
    public ConnectBaseDevice getCacheSelfDevicesAccount() {
        return cacheSelfDevice;
    }

    /**
     * Shares the manager's monitor with providerScanDeviceControl; an empty or null id returns
     * null before the map is read.
     */
    @Nullable
    public ConnectBaseDeviceControl getConnectedBleDevice(String deviceId) {
        synchronized (this) {
            if (TextUtils.isEmpty(deviceId)) {
                return null;
            }
            return connectedBleDevices.get(deviceId);
        }
    }

    @Nullable
    public ConnectBaseDeviceControl getConnectedWiFip2pDevice(String deviceId) {
        synchronized (this) {
            if (TextUtils.isEmpty(deviceId)) {
                return null;
            }
            return connectedWiFip2pDevices.get(deviceId);
        }
    }

    /**
     * Same empty-id rule as the BLE and P2P getters, but read without taking the manager's lock.
     */
    @Nullable
    public ConnectBaseDeviceControl getConnectedWlanDevice(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            return connectedWlanDevices.get(deviceId);
        }
        return null;
    }

    /**
     * Returns a copy, so later connects or disconnects do not change a list the caller already
     * holds.
     */
    public List<ConnectBaseDeviceControl> getConnectedWlanDevices() {
        return new ArrayList<>(connectedWlanDevices.values());
    }

    public List<DeviceKey> getFoundWlanDevices() {
        return new ArrayList<DeviceKey>(foundWlanDevices.values());
    }

    /**
     * Double-checked creation under the class lock; after release resets the field, the next call
     * creates a manager with empty collections.
     */
    public static ConnectBaseDeviceManager getInstance() {
        if (null == instance) {
            synchronized (ConnectBaseDeviceManager.class) {
                if (null == instance) {
                    instance = new ConnectBaseDeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Searches WLAN, then BLE, then WiFi P2P, then the pre-connection cache; for example, an id
     * present in both the BLE map and the cache yields the BLE controller, and an id found nowhere
     * yields null.
     */
    @Nullable
    public ConnectBaseDeviceControl getWlanDeviceControlFromCache(@NonNull String deviceId) {

        ConnectBaseDeviceControl deviceControl = getConnectedWlanDevice(deviceId);
        if (null == deviceControl) {
            deviceControl = getConnectedBleDevice(deviceId);
        }
        if (null == deviceControl) {
            deviceControl = getConnectedWiFip2pDevice(deviceId);
        }
        if (null == deviceControl) {
            return deviceControlCache.get(deviceId);
        }
        return deviceControl;
    }

    /**
     * Logs and returns false on every call; callers never see the BLE side reported as full.
     */
    public boolean isConnectBleFull() {
        final boolean connectFull = false;
        log("isConnectBleFull connectFull:%s", connectFull);
        return connectFull;
    }


    /**
     * An empty or null id is ignored; otherwise the observer replaces any earlier one for that id.
     */
    public void observerBleDeviceConnect(String deviceId, ConnectionCallback observer) {
        if (!TextUtils.isEmpty(deviceId)) {
            bleConnectionCallbacks.put(deviceId, observer);
        }
    }

    /**
     * A failed BLE attempt only drops the cache entry; the transport maps are left untouched.
     */
    public void onDeviceBleConnectFailed(@NonNull ConnectBaseDeviceControl deviceControl) {
        removeScanCacheDevice(deviceControl.getConnectedDeviceId());
    }


    /**
     * The cache entry is removed first; the put only runs when no controller is registered, so a
     * second connect report with a different controller object for the same id keeps the original.
     */
    public void onDeviceBleConnected(@NonNull ConnectBaseDeviceControl deviceControl) {
        removeScanCacheDevice(deviceControl.getConnectedDeviceId());
        if (!connectedBleDevices.containsKey(deviceControl.getConnectedDeviceId())) {
            connectedBleDevices.put(deviceControl.getConnectedDeviceId(), deviceControl);
        }
    }

    /**
     * The controller is read before its entry is removed so it can still be released afterwards;
     * the observer and map entry go together, and the cache is cleared even when no BLE controller
     * was stored.
     */
    public void onDeviceBleDisConnected(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            ConnectBaseDeviceControl deviceControl = connectedBleDevices.get(deviceId);
            bleConnectionCallbacks.remove(deviceId);
            connectedBleDevices.remove(deviceId);
            if (null != deviceControl) {
                deviceControl.releaseBleAndP2P();
            }
        }
        removeScanCacheDevice(deviceId);
    }

    /**
     * Removes the id from the P2P map and tells each listener the reason; an exception from one
     * listener is printed and the rest are still notified.
     */
    public void onDeviceWiFip2pConnectFailed(
            @NonNull ConnectBaseDeviceControl deviceControl, int reason) {
        if (null != deviceControl && !TextUtils.isEmpty(deviceControl.getConnectedDeviceId())) {
            connectedWiFip2pDevices.remove(deviceControl.getConnectedDeviceId());
            for (IWiFip2pConnect.ConnectWiFip2pCallBack wiFip2pCallBack :
                    snapshotWiFip2pCallBacks()) {
                try {
                    wiFip2pCallBack.onConnectedFailed(deviceControl.getConnectedDeviceId(), reason);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores or replaces the P2P controller for the id, then passes the peer IP address to each
     * listener.
     */
    public void onDeviceWiFip2pConnected(
            @NonNull ConnectBaseDeviceControl deviceControl, String ipAddress) {
        if (null != deviceControl && !TextUtils.isEmpty(deviceControl.getConnectedDeviceId())) {
            connectedWiFip2pDevices.put(deviceControl.getConnectedDeviceId(), deviceControl);
            for (IWiFip2pConnect.ConnectWiFip2pCallBack connectWiFip2pCallBack :
                    snapshotWiFip2pCallBacks()) {
                try {
                    connectWiFip2pCallBack.onConnected(deviceControl.getConnectedDeviceId(),
                            ipAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The id leaves the P2P map before listeners hear of the disconnect, so a listener that looks
     * it up gets null.
     */
    public void onDeviceWiFip2pDisconnected(@NonNull String deviceId) {
        if (null != deviceId && !TextUtils.isEmpty(deviceId)) {
            connectedWiFip2pDevices.remove(deviceId);
            for (IWiFip2pConnect.ConnectWiFip2pCallBack connectWiFip2pCallBack :
                    snapshotWiFip2pCallBacks()) {
                try {
                    connectWiFip2pCallBack.onDisconnected(deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Forwards to the observer registered for this id, if any; an exception it throws is printed
     * and not rethrown.
     */
    public void onObservedBleConnectionInitiated(String deviceId, ConnectionInfo connectionInfo) {
        if (!TextUtils.isEmpty(deviceId)) {
            ConnectionCallback callback = bleConnectionCallbacks.get(deviceId);
            try {
                if (null != callback) {
                    callback.onConnectionInitiated(deviceId, connectionInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The observer stays registered after delivering the result; only BLE disconnect or release
     * removes it.
     */
    public void onObservedBleConnectionResult(String deviceId, ConnectionResult connectionResult) {
        if (!TextUtils.isEmpty(deviceId)) {
            ConnectionCallback callback = bleConnectionCallbacks.get(deviceId);
            try {
                if (null != callback) {
                    callback.onConnectionResult(deviceId, connectionResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The map update and cache removal need a controller with a non-empty id, but listeners are
     * notified either way with the connect info and the active-connect flag.
     */
    public void onWlanConnected(
            ConnectBaseDeviceControl connectBaseDeviceControl,
            HandOffConnectInfo connectInfo, boolean activeConnect) {
        log("onWlanConnected control.getConnecteddd:%s",
                (null == connectBaseDeviceControl) ? "null" : connectBaseDeviceControl
                        .getConnectedDeviceId());
        if (null != connectBaseDeviceControl
                && !TextUtils.isEmpty(connectBaseDeviceControl.getConnectedDeviceId())) {
            connectedWlanDevices
                    .put(connectBaseDeviceControl.getConnectedDeviceId(), connectBaseDeviceControl);
            removeScanCacheDevice(connectBaseDeviceControl.getConnectedDeviceId());
        }

        for (IWlanConnect.WlanConnectCallBack wlanConnectCallBack : wlanConnectCallBacks) {
            try {
                wlanConnectCallBack.onConnected(connectInfo, activeConnect);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the id from both the WLAN map and the cache, then notifies every listener even when
     * the controller was null.
     */
    public void onWlanConnectedFailed(
            ConnectBaseDeviceControl connectBaseDeviceControl, HandOffConnectInfo connectInfo) {
        log("onWlanConnectedFailed control.getConnecteddd:%s",
                (null == connectBaseDeviceControl) ? "null" : connectBaseDeviceControl
                        .getConnectedDeviceId());
        if (null != connectBaseDeviceControl
                && !TextUtils.isEmpty(connectBaseDeviceControl.getConnectedDeviceId())) {
            connectedWlanDevices.remove(connectBaseDeviceControl.getConnectedDeviceId());
            removeScanCacheDevice(connectBaseDeviceControl.getConnectedDeviceId());
        }

        for (IWlanConnect.WlanConnectCallBack wlanConnectCallBack : wlanConnectCallBacks) {
            try {
                wlanConnectCallBack.onConnectedFailed(connectInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same removals as a failed connect; listeners receive only the connect info, not the
     * controller.
     */
    public void onWlanDisconnected(
            ConnectBaseDeviceControl connectBaseDeviceControl, HandOffConnectInfo connectInfo) {
        log("onWlanDisconnected control.getConnecteddd:%s",
                (null == connectBaseDeviceControl) ? "null" : connectBaseDeviceControl
                        .getConnectedDeviceId());
        if (null != connectBaseDeviceControl
                && !TextUtils.isEmpty(connectBaseDeviceControl.getConnectedDeviceId())) {
            connectedWlanDevices.remove(connectBaseDeviceControl.getConnectedDeviceId());
            removeScanCacheDevice(connectBaseDeviceControl.getConnectedDeviceId());
        }

        for (IWlanConnect.WlanConnectCallBack wlanConnectCallBack : wlanConnectCallBacks) {
            try {
                wlanConnectCallBack.onDisconnected(connectInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first sighting of an id creates a DeviceKey; repeat sightings keep the existing
     * entry.
     */
    public void onWlanFound(String deviceId, ScanInfo scanInfo) {
        if (!foundWlanDevices.containsKey(deviceId)) {
            DeviceKey deviceKey = new DeviceKey();
            deviceKey.value = deviceId;
            foundWlanDevices.put(deviceId, deviceKey);
        }
    }

    /**
     * Removing an id that was never found leaves the map unchanged.
     */
    public void onWlanLost(String deviceId) {
        foundWlanDevices.remove(deviceId);
    }

    /**
     * Synchronized with the BLE and P2P getters; a cached controller without a BLE connection is
     * discarded and rebuilt, e.g. id A cached with a null getBleConnect() is removed and replaced
     * by a new controller built on the application context with two fixed service names.
     */
    public synchronized ConnectBaseDeviceControl providerScanDeviceControl(
            @NonNull Context context, @NonNull ScanInfo scanInfo) {
        ConnectBaseDeviceControl deviceControl;
        String deviceId = scanInfo.getDeviceId();
        deviceControl = deviceControlCache.get(deviceId);
        if (null != deviceControl && null == deviceControl.getBleConnect()) {
            deviceControl = null;
            deviceControlCache.remove(deviceId);
        }

        if (null == deviceControl) {
            deviceControl = new ConnectBaseDeviceControl(context.getApplicationContext(),
                    new ConnectBaseDevice(scanInfo), "com.vivo.handoff.SERVICE",
                    "com.vivo.handoff.SERVICE_WLAN");
            deviceControlCache.put(deviceId, deviceControl);
        }
        return deviceControl;
    }

    /**
     * Wraps the connection info in a device and uses the shared lookup-or-create path.
     */
    @NonNull
    public ConnectBaseDeviceControl providerWlanDeviceControl(
            @NonNull Context context, @NonNull ConnectionInfo connectionSupportInfo,
            String bleService, String wlanService) {
        ConnectBaseDevice device = new ConnectBaseDevice(connectionSupportInfo);
        return providerWlanDeviceControl(context, device, bleService, wlanService);
    }

    /**
     * Wraps the scan info in a device and uses the shared lookup-or-create path.
     */
    @NonNull
    public ConnectBaseDeviceControl providerWlanDeviceControl(
            @NonNull Context context, @NonNull ScanInfo scanInfo,
            String bleService, String wlanService) {
        ConnectBaseDevice deviceControl = new ConnectBaseDevice(scanInfo);
        return providerWlanDeviceControl(context, deviceControl, bleService, wlanService);
    }

    /**
     * Searches the connected maps and then the cache; only when all miss does it build a
     * controller with the caller's context and service names and cache it, so the result is never
     * null.
     */
    @NonNull
    public ConnectBaseDeviceControl providerWlanDeviceControl(
            @NonNull Context context, @NonNull ConnectBaseDevice device,
            String bleService, String wlanService) {
        String deviceId = device.getDeviceId();
        ConnectBaseDeviceControl deviceControl = getConnectedWlanDevice(deviceId);
        if (null == deviceControl) {
            deviceControl = getConnectedBleDevice(deviceId);
        }
        if (null == deviceControl) {
            deviceControl = getConnectedWiFip2pDevice(deviceId);
        }
        if (null == deviceControl) {
            deviceControl = getConnectedWlanDevice(deviceId);
        }
        if (null == deviceControl) {
            deviceControl = deviceControlCache.get(deviceId);
        }
        if (null == deviceControl) {
            deviceControl = new ConnectBaseDeviceControl(context, device, bleService, wlanService);
            deviceControlCache.put(deviceId, deviceControl);
        }
        return deviceControl;
    }

    /**
     * Disconnects first, then releases each connected controller map by map; a controller stored
     * in several maps is released once per map, and an exception from one release does not stop
     * the rest.
     */
    public void release() {
        log("release----->");
        disconnectAll();
        log("releaseAllDevice----->");
        Iterator<Map.Entry<String, ConnectBaseDeviceControl>> iterator =
                connectedBleDevices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConnectBaseDeviceControl> entry = iterator.next();
            ConnectBaseDeviceControl deviceControl = entry.getValue();
            if (null != deviceControl) {
                try {
                    deviceControl.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        iterator = connectedWiFip2pDevices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConnectBaseDeviceControl> entry = iterator.next();
            ConnectBaseDeviceControl deviceControl = entry.getValue();
            if (null != deviceControl) {
                try {
                    deviceControl.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        iterator = connectedWlanDevices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ConnectBaseDeviceControl> entry = iterator.next();
            ConnectBaseDeviceControl deviceControl = entry.getValue();
            if (null != deviceControl) {
                try {
                    deviceControl.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Controllers that are only in the cache are dropped here without a release call.
        connectedBleDevices.clear();
        connectedWiFip2pDevices.clear();
        synchronized (wifiP2pConnectCallBacks) {
            wifiP2pConnectCallBacks.clear();
        }
        bleConnectionCallbacks.clear();
        deviceControlCache.clear();
        connectedWlanDevices.clear();
        wlanConnectCallBacks.clear();
        foundWlanDevices.clear();
        // Clearing the field makes getInstance build a new manager instead of returning this
        // emptied one.
        instance = null;
    }

    /**
     * Null is ignored; removal runs under the same list lock used for adding and copying.
     */
    public void removeWiFip2pConnectCallBack(IWiFip2pConnect.ConnectWiFip2pCallBack callback) {
        if (null != callback) {
            synchronized (wifiP2pConnectCallBacks) {
                wifiP2pConnectCallBacks.remove(callback);
            }
        }
    }

    /**
     * Formats with String.format, so the placeholders must match the arguments, and writes the
     * result at error level under a fixed tag.
     */
    public static void log(String message, Object... infos) {
        Logger.error("Wlan_DeviceManager", String.format(message, infos));
    }
}
