/*
 * Gives one process-wide object through which an app starts the link, reads and disconnects
 * devices, and hears of link events. init keeps the application context, sets the file cache path,
 * creates the inner client's instance and initialises LocalDeviceManager, which the query and
 * disconnect methods then forward to. Each notify method packs an action name, the device's ids
 * and an optional payload into a Notification and hands it to ChannelCore.dispatch, the same
 * object registerDataReceiver adds receivers to. getContext returns null until init has run.
 */
package com.vivo.vsync.sdk;

import android.content.Context;

import com.vivo.vsync.sdk.channel.ChannelCore;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.channel.inner.InnerClientImp;
import com.vivo.vsync.sdk.channel.task.FileManager;
import com.vivo.vsync.sdk.data.IParcelData;
import com.vivo.vsync.sdk.data.Notification;
import com.vivo.vsync.sdk.device.ConnAction;
import com.vivo.vsync.sdk.device.IDevice;
import com.vivo.vsync.sdk.device.LocalDeviceManager;
import com.vivo.vsync.sdk.device.VScanInfo;
import com.vivo.vsync.sdk.device.WrapperStateChange;
import com.vivo.vsync.sdk.util.ExecutorCache;

import java.util.List;

/**
 * The link's entry point: starts it (init), lists and disconnects the devices, and tells the
 * registered IDataReceivers of its events as Notifications. The work is LocalDeviceManager's.
 */
public class DeviceLinkManager {
    private static final String TAG = "DeviceLinkManager";
    /**
     * Created when the class loads; every caller shares it and its single LocalDeviceManager.
     */
    private static final DeviceLinkManager INSTANCE = new DeviceLinkManager();

    private final LocalDeviceManager localDeviceManager = new LocalDeviceManager();
    /**
     * volatile so a context stored by init on one thread is seen by getContext on another.
     */
    private volatile Context context;

    public static DeviceLinkManager getInstance() {
        return INSTANCE;
    }

    /**
     * The context is kept first: the proxies that init creates read it. With permanentScan the
     * scan for the config's service starts once init has run.
     */
    public void init(Context context, final Config config) {
        LinkLogger.i(TAG, "init:" + config);
        // Stores the application context of the one passed in; a null context throws here, before
        // any other init step runs.
        this.context = context.getApplicationContext();
        FileManager.getInstance().setCachePath(config.getFileCachePath());
        // Called for its side effect only, its result is dropped: the inner client's instance
        // exists before LocalDeviceManager is initialised.
        InnerClientImp.getInstance();
        localDeviceManager.init(config);
        if (config.isPermanentScan()) {
            // Runs on the init task executor, so init returns without waiting for the scan, and
            // the scan's ErrorCode reaches only the log.
            ExecutorCache.getInstance().getInitTask().submit(new Runnable() {
                @Override
                public void run() {
                    ErrorCode errorCode = localDeviceManager.startScanService(config.getServiceId());
                    LinkLogger.i(TAG, "startScanService:" + errorCode);
                }
            });
        }
    }

    public Context getContext() {
        return context;
    }

    public void registerDataReceiver(IDataReceiver receiver) {
        ChannelCore.getInstance().registerDataReceiver(receiver);
    }

    public void unregisterDataReceiver(IDataReceiver receiver) {
        ChannelCore.getInstance().unregisterDataReceiver(receiver);
    }

    public void cancelScanService(String serviceId) {
        localDeviceManager.cancelScanService(serviceId);
    }

    public void disconnectDevice(IDevice device) {
        localDeviceManager.disconnectDevice(device);
    }

    public IDevice getNowDevice() {
        return localDeviceManager.getNowDevice();
    }

    public String getNowDeviceId() {
        return localDeviceManager.getNowDeviceId();
    }

    public List<IDevice> getDevices() {
        return localDeviceManager.getDevices();
    }

    /**
     * One of getDevices, or null.
     */
    public IDevice getDeviceById(String deviceId) {
        // Linear search by id; the first match wins, and a null deviceId matches nothing because
        // equals(null) is false.
        for (IDevice device : localDeviceManager.getDevices()) {
            if (device.getDeviceId().equals(deviceId)) {
                return device;
            }
        }
        return null;
    }

    public RemoteInfo getOriginRemoteInfo() {
        return localDeviceManager.getOriginRemoteInfo();
    }

    public void onDeviceStateChange(IDevice device, ErrorCode errorCode, ConnAction connAction) {
        // The payload wraps the same device together with the result code and the action that
        // caused the change.
        notify("ACTION_DEVICE_DYNAMIC", device, new WrapperStateChange(device, errorCode, connAction));
    }

    public void notifyInitSuccess() {
        notify("ACTION_INIT_SUCCESS", null, null);
    }

    public void notifyFoundDevice(IDevice device, VScanInfo info) {
        notify("ACTION_DEVICE_FOUND", device, info);
    }

    public void notifyHandleOnline(IDevice device) {
        // Online and offline both carry SUCCESS with ConnAction.DEFAULT, so receivers tell them
        // apart by the action name alone.
        notify("ACTION_DEVICE_ONLINE", device, new WrapperStateChange(device, ErrorCode.SUCCESS, ConnAction.DEFAULT));
    }

    public void notifyHandleOutline(IDevice device) {
        notify("ACTION_DEVICE_OFFLINE", device, new WrapperStateChange(device, ErrorCode.SUCCESS, ConnAction.DEFAULT));
    }

    /**
     * A remote device asks to connect; LocalDeviceManager.ensureConnect or rejectConnect answers.
     */
    public void notifyConnectEnsure(IDevice device) {
        notify("ACTION_DEVICE_CONNECT_ENSURE", device, new WrapperStateChange(device, ErrorCode.SUCCESS,
                ConnAction.REMOTE_DO_CONNECT_REQUEST));
    }

    public void notifyDockIntent() {
        notify("ACTION_DOCK_INTENT", null, null);
    }

    public void notifyLogicError() {
        notify("ACTION_LOGIC_ERROR", null, null);
    }

    private void notify(String action, IDevice device, IParcelData subData) {
        // Stays null for the device-less events (init success, dock intent, logic error), so their
        // Notification carries no remote.
        RemoteInfo remoteInfo = null;
        if (device != null) {
            remoteInfo = new RemoteInfo();
            // Only the device id and its base service id go into the remote info; the rest of the
            // device reaches receivers through subData, if at all.
            remoteInfo.setDeviceId(device.getDeviceId());
            remoteInfo.setServiceId(device.getBaseServiceId());
        }
        Notification notification = new Notification.Builder().action(action).remoteInfo(remoteInfo)
                .subData(subData).build();
        LinkLogger.i(TAG, "notify:" + notification);
        // Logged before dispatch, so each event appears in the log whether or not any receiver is
        // registered.
        ChannelCore.getInstance().dispatch(notification);
    }
}
