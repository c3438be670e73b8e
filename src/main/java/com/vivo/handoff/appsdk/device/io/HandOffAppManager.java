/*
 * Keeps per-device handoff state and turns device and app online/offline events into callbacks on
 * the shared DispatchCallbackWrapperImpl. When a device comes online, the manager caches its
 * record, creates one ConnectBaseDeviceControl for it and creates an AppDataControl whose kind
 * depends on agreementType. When an app then comes online, the manager looks up that control and
 * dispatches either at once (types 1 and 3) or after the WLAN link reports ready (type 2). Every
 * map is keyed by device id except appOnlineListeners, which is keyed by app id. init must run
 * before getInstance. agreementType must be set before onHandOffDeviceOnline, because its default
 * of 0 yields no data control.
 */
package com.vivo.handoff.appsdk.device.io;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Logger;

import com.vivo.handoff.IServiceManager;
import com.vivo.handoff.appsdk.HandOffAppSdk;
import com.vivo.handoff.appsdk.control.AppDataControl;
import com.vivo.handoff.appsdk.control.HandOffAppController;
import com.vivo.handoff.appsdk.control.SmallDataIoControl;
import com.vivo.handoff.appsdk.entity.AppHandOffInfo;
import com.vivo.handoff.appsdk.listener.AppHandOffListener;
import com.vivo.handoff.appsdk.listener.wrapper.DispatchCallbackWrapperImpl;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.IDeviceControl;
import com.vivo.handoff.connectbase.connect.device.entity.ConnectBaseDevice;
import com.vivo.handoff.service.aidl.HandoffDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Package:com.vivo.handoff.appsdk.device.io.HandOffAppManager
 */
public class HandOffAppManager implements HandOffAppController {

    public final String tag = "HandOffAppManager";

    /**
     * Singleton set by init and cleared by release.
     */
    public static HandOffAppManager instance;

    /**
     * Data controls keyed by device id, added in onHandOffDeviceOnline and removed in
     * onHandOffDeviceOffline.
     */
    public final Map<String, AppDataControl> appDataControls = new ConcurrentHashMap<>();

    /**
     * One connection control per device id; it is created on device online and released and
     * removed on device offline.
     */
    public final Map<String, ConnectBaseDeviceControl> wiFip2pControls = new ConcurrentHashMap<>();

    /**
     * Listener lists keyed by app id; the same list object is handed to
     * DispatchCallbackWrapperImpl.
     */
    public final Map<String, List<AppHandOffListener>> appOnlineListeners = new ConcurrentHashMap<>();

    /**
     * Device records keyed by device id; AppHandOffInfo objects built during dispatch read their
     * device from here.
     */
    public final Map<String, HandoffDevice> handoffDevices = new ConcurrentHashMap<>();


    /**
     * Throws instead of returning null, both before init and after release, so callers that may
     * run early should check isInited first.
     */
    public static HandOffAppManager getInstance() {
        if (null == instance) {
            throw new NullPointerException("please call HandOffDeviceManager.init(IServiceManager)");
        }
        return instance;
    }

    /**
     * Double-checked locking ensures only one instance is built; once an instance exists, later
     * calls are ignored, including calls with a different serviceManager.
     */
    public static void init(IServiceManager serviceManager) {
        if (null == instance) {
            synchronized (HandOffAppManager.class) {
                if (null == instance) {
                    instance = new HandOffAppManager(serviceManager);
                }
            }
        }
    }

    public static boolean isInited() {
        return instance != null;
    }

    public final IServiceManager serviceManager;

    /**
     * A value of 1, 2 or 3 selects the channel; any other value creates no data control and
     * dispatches no app-online event.
     */
    public int agreementType;


    public HandOffAppManager(@NonNull IServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    // Agreement types 1 and 3 use the small-data channel, 2 uses WLAN
    @Nullable
    public final AppDataControl createAppDataControl(String appId, ConnectBaseDeviceControl connectBaseDeviceControl) {
        // The connectBaseDeviceControl argument is used only for WLAN. For example, if
        // agreementType is still 0, the method returns null and the device gets no data control.
        if (agreementType == 1) {
            return new SmallDataIoControl(appId, serviceManager);
        }
        if (agreementType == 2) {
            return new WlanDataIoControlImpl(appId, connectBaseDeviceControl);
        }
        if (agreementType == 3) {
            return new SmallDataIoControl(appId, serviceManager);
        }
        return null;
    }

    /**
     * App ids that are currently online, tracked regardless of device. While an app id is listed,
     * a second online event for it on any device is ignored until that app goes offline.
     */
    public final List<String> onlineAppIds = new ArrayList<>();

    @Override
    public void addAppOnlineListener(String appId, AppHandOffListener listener) {

        if (TextUtils.isEmpty(appId) || null == listener) {
            return;
        }

        List<AppHandOffListener> appHandOffListeners = appOnlineListeners.get(appId);
        // A listener not yet in this appId's list is appended; the list is made on first use.
        if (null == appHandOffListeners) {
            appHandOffListeners = new ArrayList<>();
            appOnlineListeners.put(appId, appHandOffListeners);
        }
        if (!appHandOffListeners.contains(listener)) {
            appHandOffListeners.add(listener);
        }
        // Each call passes only the list that belongs to the app just registered.
        DispatchCallbackWrapperImpl.getInstance().setAppHandOffListener(appHandOffListeners);
    }

    /**
     * A null device, or one with an empty id, is ignored.
     */
    public final void removeHandoffDevice(HandoffDevice remoteDevice) {
        if (null != remoteDevice && !TextUtils.isEmpty(remoteDevice.deviceId)) {
            handoffDevices.remove(remoteDevice.deviceId);
        }
    }


    @Override
    public List<IDataIoControl> getAllHandOffAppIoControl() {
        // Returns a new list, so callers can iterate it while the map changes.
        return new ArrayList<>(appDataControls.values());
    }

    @Override
    public @Nullable
    IDataIoControl getHandOffAppIoControlByDeviceId(String deviceId) {
        // The map is keyed by device id, so this returns that device's data control. An empty id
        // gives null.
        if (!TextUtils.isEmpty(deviceId)) {
            return appDataControls.get(deviceId);
        }
        return null;
    }

    /**
     * The device most recently reported by device-online or app-online. App offline clears it, as
     * does offline of the matching device. getWiFip2pControl resolves against it.
     */
    public String currentDeviceId;

    @Nullable
    @Override
    public IDeviceControl getWiFip2pControl() {
        IDeviceControl deviceControl = null;
        // Returns null when no controls exist or no current device is set.
        if (!wiFip2pControls.isEmpty() && !TextUtils.isEmpty(currentDeviceId)) {
            deviceControl = wiFip2pControls.get(currentDeviceId);
        }
        log("getWiFip2pControl mHandOffdd:%s IDeviceControl:%s", currentDeviceId, deviceControl);
        return deviceControl;
    }

    @Override
    public void onHandOffAppConnectFailed(String deviceId, String appId, int errorCode, String errStr) {
        dispatchAppConnectFailed(deviceId, appId, errorCode, errStr);
    }

    @Override
    public synchronized void onHandOffAppOffline(String deviceId, String appId, int errorCode, String errorStr) {
        // Cleared before appId is checked, so even a call that is ignored resets the current
        // device.
        currentDeviceId = null;
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // Dispatches only once per online period. A repeated offline call skips dispatch, but it
        // still reaches the Wi-Fi P2P and WLAN teardown below.
        if (onlineAppIds.contains(appId)) {
            log("HandOffAppManager onHandOffAppOffline dd:%s appId:%s errorCode:%s errorStr:%s",deviceId, appId, errorCode, errorStr);
            onlineAppIds.remove(appId);
            dispatchAppOffline(deviceId, appId, errorCode, errorStr);
        }
        // The teardown runs for the device even when this appId was not marked online.
        ConnectBaseDeviceControl connectBaseDeviceControl = wiFip2pControls.get(deviceId);

        log("HandOffAppManager onHandOffAppOffline disconnect WiFip2p dd:%s appId:%s connectBaseDeviceControl:%s",deviceId,appId, connectBaseDeviceControl);

        if (null != connectBaseDeviceControl) {
            connectBaseDeviceControl.disconnectWiFiP2P();
            connectBaseDeviceControl.disConnectWlan();
        }
    }

    @Override
    public synchronized void onHandOffAppOnline(String deviceId, String appId) {
        // Assigned before validation, so a rejected call still changes the current device.
        currentDeviceId  = deviceId;
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(appId)) {
            log("HandOffAppManager onHandOffAppOnline dd:%s appId:%s; deviceId or appId is Null",deviceId,appId);
            return;
        }

        // A duplicate online event for an app that is already online is dropped here.
        if (onlineAppIds.contains(appId)) {
            log("HandOffAppManager onHandOffAppOnline dd:%s appId:%s; deviceId or appId is Null",deviceId,appId);
            return;
        }
        // Marked online before the control lookup. If no control exists, the app stays marked
        // online, and later online events for it return early until an offline event arrives.
        onlineAppIds.add(appId);

        AppDataControl appDataControlCompat = appDataControls.get(deviceId);

        log("HandOffAppManager onHandOffAppOnline dd:%s appId:%s dataControlCompat:%s",deviceId,appId, appDataControlCompat);

        if (null == appDataControlCompat) {
            log("HandOffAppManager onHandOffAppOnline dd:%s appId:%s dataControlCompat is Null",deviceId, appId);
            return;
        }

        // Types 1 and 3 dispatch now. Type 2 defers dispatch until the WLAN link is ready, and
        // dispatches nothing if the stored control is not a WlanDataIoControlImpl.
        if (agreementType == 1) {
            dispatchBleAppOnline(deviceId, appId, appDataControlCompat);
        } else if (agreementType == 2) {
            if (appDataControlCompat instanceof WlanDataIoControlImpl) {
                dispatchWlanAppOnline(deviceId, appId, (WlanDataIoControlImpl) appDataControlCompat);
            }
        } else if (agreementType == 3) {
            dispatchBleAppOnline(deviceId, appId, appDataControlCompat);
        }
    }

    @Override
    public void onHandOffDeviceOffline(HandoffDevice offlineDevice) {
        if (null == offlineDevice || TextUtils.isEmpty(offlineDevice.deviceId)) {
            log("onHandOffDeviceOffline handoffDevice or handoffDevice.deviceId is null");
            return;
        }
        log("HandOffAppManager onHandOffDeviceOffline offlineDevice:%s", offlineDevice);

        // The control is disconnected first and removed afterwards, so it is not dropped while
        // still connected.
        AppDataControl compatControl = appDataControls.get(offlineDevice.deviceId);
        if (null != compatControl) {
            compatControl.disconnectDevice();
        }
        appDataControls.remove(offlineDevice.deviceId);

        if (!TextUtils.isEmpty(offlineDevice.deviceId)) {
            ConnectBaseDeviceControl removedControl = wiFip2pControls.remove(offlineDevice.deviceId);
            if (null != removedControl) {
                removedControl.release();
            }
            // The current device is cleared only if it points at the device going offline.
            if (offlineDevice.deviceId.equals(currentDeviceId))
                currentDeviceId = null;
        }
        removeHandoffDevice(offlineDevice);
    }


    @Override
    public void onHandOffDeviceOnline(Context context, HandoffDevice onlineDevice, String clientPeerId, String from) {
        // A device that already has a data control is skipped, so repeated online events do not
        // replace its controls. If createAppDataControl returned null earlier, the device is
        // absent from the map and a later event retries.
        if (null != onlineDevice && !TextUtils.isEmpty(onlineDevice.deviceId) && !appDataControls.containsKey(onlineDevice.deviceId)) {
            // This may swap the record for the copy held in the SDK's connected-device list, and
            // the id is taken from the result.
            HandoffDevice remoteDevice = cacheRemoteHandOffDevice(onlineDevice);
                currentDeviceId =  remoteDevice.deviceId;
                if (!wiFip2pControls.containsKey(currentDeviceId)) {
                    ConnectBaseDeviceControl nearbyBaseDeviceControl = new ConnectBaseDeviceControl(context, new ConnectBaseDevice(remoteDevice), from);
                    wiFip2pControls.put(remoteDevice.deviceId, nearbyBaseDeviceControl);
                }
                // clientPeerId is passed as the appId of the new data control.
                AppDataControl appDataControlCompat = createAppDataControl(clientPeerId, wiFip2pControls.get(currentDeviceId));
                if (null != appDataControlCompat) {
                    appDataControlCompat.setConnectedDevice(remoteDevice);
                    appDataControls.put(remoteDevice.deviceId, appDataControlCompat);
                }
                log("HandOffAppManager onHandOffDeviceOnline onlineDevice:%s mDeviceWiFip2pControlMap.size:%s",remoteDevice, wiFip2pControls.size());
        } else {
            log("HandOffAppManager onHandOffDeviceOnline onlineDevice:%s mSmallIoControlMap has devices", onlineDevice);
        }
    }

    /**
     * Each data control is released inside its own try block, so one failure does not stop the
     * rest. Nulling instance makes getInstance throw until init runs again.
     */
    public void release() {
        for (IDataIoControl dataIoControl : appDataControls.values()) {
            if (null != dataIoControl) {
                try {
                    dataIoControl.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        appDataControls.clear();
        appOnlineListeners.clear();

        for (ConnectBaseDeviceControl connectBaseDeviceControl : wiFip2pControls.values()) {
            if (null != connectBaseDeviceControl) {
                connectBaseDeviceControl.release();
            }
        }
        wiFip2pControls.clear();
        onlineAppIds.clear();
        DispatchCallbackWrapperImpl.getInstance().release();
        instance = null;
    }

    @Override
    public void removeAppOnlineListener(String appId) {

        if (!TextUtils.isEmpty(appId)) {
            // Only the map entry is removed; nothing is passed to DispatchCallbackWrapperImpl
            // here.
            appOnlineListeners.remove(appId);
        }
    }

    public void setAgreementType(int agreementType) {
        this.agreementType = agreementType;
    }

    /**
     * If there is a device connection, utilize the connected device.
     */
    public final HandoffDevice cacheRemoteHandOffDevice(HandoffDevice remoteDevice) {
        // Prefers the SDK's connected-device record over the one passed in. Either way, the record
        // stored under its id is the one returned.
        HandoffDevice device = findConnectedDevice(remoteDevice.deviceId);
        if (device != null) {
            handoffDevices.put(device.deviceId, device);
            log("HandOffAppManager cacheRemoteHandOffDevice getConnectedDevice remoteDevice:%s", device);

            remoteDevice = device;
        } else {
            handoffDevices.put(remoteDevice.deviceId, remoteDevice);
            log("HandOffAppManager cacheRemoteHandOffDevice getParamsHandoffDevice remoteDevice:%s", remoteDevice);
        }
        return remoteDevice;
    }

    public final void dispatchAppOffline(String deviceId, String appId, int errorCode, String errorStr) {
        // The info object carries a null data control because the app is going away.
        log("HandOffAppManager dispatchOnAppOffline dd:%s appId:%s handoffDevice:%s",deviceId, appId, handoffDevices.get(deviceId));
        if (!TextUtils.isEmpty(appId)) {
            List<AppHandOffListener> appHandOffListeners = appOnlineListeners.get(appId);
            AppHandOffInfo appHandOffInfo = new AppHandOffInfo(deviceId, appId, null, handoffDevices.get(deviceId));
            DispatchCallbackWrapperImpl.getInstance().onAppDisconnected(appHandOffInfo, errorCode, errorStr);
        }
    }

    public final void log(String format, Object... args) {
        Logger.error(tag, String.format(format, args));
    }

    @Nullable
    public final HandoffDevice findConnectedDevice(String deviceId) {
        // Linear search that returns the first record whose id matches, or null. TextUtils.equals
        // also matches when both ids are null.
        List<HandoffDevice> handOffDeviceList = HandOffAppSdk.getInstance().getHandOffDeviceList();
        for (HandoffDevice connectedDev : handOffDeviceList) {
            if (TextUtils.equals(deviceId, connectedDev.deviceId)) {
                return connectedDev;
            }
        }
        return null;
    }

    /**
     * Builds the same info as dispatchAppOffline, with a null data control, but routes it to
     * onAppConnectFailed.
     */
    public final void dispatchAppConnectFailed(String deviceId, String appId, int errorCode, String errorString) {

        log("HandOffAppManager dispatchOnAppConnectFailed dd:%s appId:%s errorCode:%s errorString:%s",deviceId, appId, errorCode, errorString);

        if (!TextUtils.isEmpty(appId)) {
            List<AppHandOffListener> appHandOffListeners = appOnlineListeners.get(appId);
            AppHandOffInfo appHandOffInfo = new AppHandOffInfo(deviceId, appId, null, handoffDevices.get(deviceId));
            DispatchCallbackWrapperImpl.getInstance().onAppConnectFailed(appHandOffInfo, errorCode, errorString);
        }
    }

    /**
     * Only logs and forwards; both small-data types share this path.
     */
    public final void dispatchBleAppOnline(String deviceId, String appId, @NonNull AppDataControl appDataControlCompat) {
        log("HandOffAppManager onHandOffAppOnline onBleHandOffAppOnline dd:%s appId:%s",deviceId, appId);
        dispatchAppOnline(deviceId, appId, appDataControlCompat);
    }

    /**
     * This is the single place where app-online events reach DispatchCallbackWrapperImpl, with the
     * data control attached to the info.
     */
    public final void dispatchAppOnline(String deviceId, String appId, IDataIoControl appDataControlCompat) {
        log("HandOffAppManager dispatchOnAppOnline dd:%s appId:%s handoffDevice:%s",deviceId, appId, handoffDevices.get(deviceId));
        if (!TextUtils.isEmpty(appId)) {
            List<AppHandOffListener> appHandOffListeners = appOnlineListeners.get(appId);
            AppHandOffInfo appHandOffInfo = new AppHandOffInfo(deviceId, appId, appDataControlCompat, handoffDevices.get(deviceId));
            DispatchCallbackWrapperImpl.getInstance().onAppConnected(appHandOffInfo);
        }
    }

    public final void dispatchWlanAppOnline(String deviceId, String appId, @NonNull WlanDataIoControlImpl appDataControlCompat) {

        log("onHandOffAppOnline onWlanHandOffAppOnline dd:%s appId:%s ",deviceId, appId);

        // The adapter receives the app and device ids, and the callbacks below act on the values
        // they are handed.
        appDataControlCompat.setConnectCallback(new WlanDataIoControlImpl.WlanConnectAdapter(appId, deviceId) {
            @Override
            public void onConnectionFailed(String appId, String deviceId) {
                // Marks the app offline, which also tears down Wi-Fi P2P and WLAN. It then runs
                // device-offline with a bare record holding only the id, which releases the
                // device's controls and removes its cached entry.
                onHandOffAppOffline(deviceId, appId, 30019, "");
                HandoffDevice remoteDevice = new HandoffDevice();
                remoteDevice.deviceId = deviceId;
                //通知解绑设备
                onHandOffDeviceOffline(remoteDevice);
            }

            @Override
            public void onConnectionReady(String appId, String deviceId, IDataIoControl dataIoControl) {
                log("onHandOffAppOnline onWlanHandOffAppOnline onConnected dd:%s appId:%s dataIoControl:%s",deviceId, appId, dataIoControl);
                // Dispatches the control supplied by the callback rather than the one stored in
                // appDataControls.
                dispatchAppOnline(deviceId, appId, dataIoControl);
            }
        });
    }
}
