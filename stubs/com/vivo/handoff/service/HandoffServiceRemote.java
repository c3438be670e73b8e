package com.vivo.handoff.service;

import android.content.ComponentName;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.vivo.handoff.IAppConnectedListener;
import com.vivo.handoff.IMsgRecvListener;
import com.vivo.handoff.IOnlineListener;
import com.vivo.handoff.IServiceManager;
import com.vivo.handoff.service.aidl.HandoffDevice;
import com.vivo.handoff.service.aidl.HandoffMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's hand-off service, com.vivo.connbase/com.vivo.handoff.service
 * .HandoffServiceRemote (a system service of the maker's phones: not rebuilt). It is the
 * IServiceManager binder the hand-off SDK binds: it logs apps in, keeps each app's callbacks and
 * the online devices a run gives it, records each message and bytes sent, and lets a run play the
 * other devices.
 *
 * <p>Register it for the bind (Robolectric, in a test or the start); the SDK's intent carries a
 * type and extras, so register it by component:
 * <pre>
 * HandoffServiceRemote service = new HandoffServiceRemote();
 * shadowOf(application).setComponentNameAndServiceForBindService(HandoffServiceRemote.COMPONENT, service);
 * </pre>
 * Callbacks run on the caller's thread.
 *
 * <p>Setting (public field): {@link #initResult}, what initApp answers (0 or more logs the app
 * in, a negative code refuses it).
 *
 * <p>Playing the other devices:
 * <ul>
 * <li>{@link #deviceOnline(HandoffDevice)} / {@link #deviceOffline(String)}: a device comes online
 * or goes offline; each app's online callback hears 1000 or 1001 with the device's JSON, then 1002
 * with the list's. Apps connected with a device that goes offline hear onAppDisconnected with
 * {@link #REMOTE_DEVICE_OFF}.</li>
 * <li>{@link #appConnected(String, String)}, {@link #appDisconnected(String, String, int, String)}:
 * the app's hand-off connection with a device is made or ends.</li>
 * <li>{@link #receiveMessage(String, String, int, String, HandoffMsg)}: the device's app sends this
 * app a message (e.g. type 200 small data, 205 dock status).</li>
 * </ul>
 * requestAppHandoff connects the app with an online device; disconnectHandoff ends its
 * connections with {@link #LOCAL_DISCONNECT}.
 *
 * <p>Reading back: {@link #sent()} (each message and bytes the service took, with the device it
 * was for, null when none), {@link #appInfo(String)} (the app info JSON initApp got),
 * {@link #isLoggedIn(String)}.
 *
 * <p>Codes: {@link #NOT_LOGGED_IN} for calls of an app that has not logged in,
 * {@link #DEVICE_OFFLINE} for a message to or a hand-off with a device that is not online.
 */
public class HandoffServiceRemote extends IServiceManager.Stub {

    public static final String ACTION = "com.vivo.handoffserviceremote";
    public static final ComponentName COMPONENT =
            new ComponentName("com.vivo.connbase", "com.vivo.handoff.service.HandoffServiceRemote");
    public static final int NOT_LOGGED_IN = -1;
    public static final int DEVICE_OFFLINE = -2;
    public static final int DEVICE_ONLINE_STATUS = 1000;
    public static final int DEVICE_OFFLINE_STATUS = 1001;
    public static final int DEVICE_LIST_STATUS = 1002;
    public static final int LOCAL_DISCONNECT = 3;
    public static final int REMOTE_DEVICE_OFF = 5;

    private static final String TAG = "HandoffServiceRemote";
    private static final Gson GSON = new Gson();

    public volatile int initResult = 0;

    /**
     * A message or bytes an app sent through the service.
     */
    public static class Sent {
        public final String appId;
        public final String deviceId;
        public final int msgType;
        public final String msg;
        public final HandoffMsg handoffMsg;
        public final byte[] bytes;

        Sent(String appId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg, byte[] bytes) {
            this.appId = appId;
            this.deviceId = deviceId;
            this.msgType = msgType;
            this.msg = msg;
            this.handoffMsg = handoffMsg;
            this.bytes = bytes;
        }
    }

    private static class App {
        volatile String info;
        volatile boolean loggedIn;
        volatile IMsgRecvListener msgListener;
        volatile IAppConnectedListener connectedListener;
        volatile IOnlineListener onlineListener;
        final Set<String> connectedDevices = ConcurrentHashMap.newKeySet();
    }

    private interface RemoteCall {
        void run() throws RemoteException;
    }

    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final Map<String, HandoffDevice> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Sent> sent = new CopyOnWriteArrayList<>();

    // ---- Playing the other devices ----

    public void deviceOnline(HandoffDevice device) {
        online.put(device.deviceId, device);
        notifyOnline(device.deviceId, DEVICE_ONLINE_STATUS, GSON.toJson(device));
    }

    public void deviceOffline(String deviceId) {
        HandoffDevice device = online.remove(deviceId);
        if (device == null) {
            return;
        }
        for (Map.Entry<String, App> entry : apps.entrySet()) {
            if (entry.getValue().connectedDevices.contains(deviceId)) {
                appDisconnected(entry.getKey(), deviceId, REMOTE_DEVICE_OFF, "");
            }
        }
        notifyOnline(deviceId, DEVICE_OFFLINE_STATUS, GSON.toJson(device));
    }

    public void appConnected(String appId, String deviceId) {
        App app = app(appId);
        app.connectedDevices.add(deviceId);
        IAppConnectedListener listener = app.connectedListener;
        if (listener != null) {
            call(() -> listener.onAppConnected(appId, deviceId));
        }
    }

    public void appDisconnected(String appId, String deviceId, int errorCode, String errorStr) {
        App app = app(appId);
        app.connectedDevices.remove(deviceId);
        IAppConnectedListener listener = app.connectedListener;
        if (listener != null) {
            call(() -> listener.onAppDisconnected(appId, deviceId, errorCode, errorStr));
        }
    }

    public void receiveMessage(String appId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg) {
        IMsgRecvListener listener = app(appId).msgListener;
        if (listener != null) {
            call(() -> listener.onMsgReceive(appId, deviceId, msgType, msg, handoffMsg));
        }
    }

    // ---- Reading back ----

    public List<Sent> sent() {
        return new ArrayList<>(sent);
    }

    public String appInfo(String appId) {
        App app = apps.get(appId);
        return app == null ? null : app.info;
    }

    public boolean isLoggedIn(String appId) {
        App app = apps.get(appId);
        return app != null && app.loggedIn;
    }

    // ---- IServiceManager ----

    @Override
    public int initApp(String appId, String appInfoJson) {
        App app = app(appId);
        app.info = appInfoJson;
        app.loggedIn = initResult >= 0;
        return initResult;
    }

    @Override
    public int exitApp(String appId) {
        return apps.remove(appId) == null ? NOT_LOGGED_IN : 0;
    }

    @Override
    public void setMsgCallback(String appId, IMsgRecvListener listener) {
        app(appId).msgListener = listener;
    }

    @Override
    public void setAppConnectedCallback(String appId, IAppConnectedListener listener) {
        app(appId).connectedListener = listener;
    }

    @Override
    public void setOnlineCallback(String appId, IOnlineListener listener) {
        app(appId).onlineListener = listener;
    }

    @Override
    public String getOnlineDeviceList() {
        synchronized (online) {
            return GSON.toJson(new ArrayList<>(online.values()));
        }
    }

    @Override
    public int requestAppHandoff(String appId, String deviceId) {
        if (!isLoggedIn(appId)) {
            return NOT_LOGGED_IN;
        }
        if (!online.containsKey(deviceId)) {
            return DEVICE_OFFLINE;
        }
        appConnected(appId, deviceId);
        return 0;
    }

    @Override
    public int disconnectHandoff(String appId) {
        if (!isLoggedIn(appId)) {
            return NOT_LOGGED_IN;
        }
        for (String deviceId : new ArrayList<>(apps.get(appId).connectedDevices)) {
            appDisconnected(appId, deviceId, LOCAL_DISCONNECT, "");
        }
        return 0;
    }

    @Override
    public int sendMsg(String appId, int msgType, String msg, HandoffMsg handoffMsg) {
        return take(appId, null, msgType, msg, handoffMsg, null);
    }

    @Override
    public int sendSingleMsg(String appId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg) {
        if (!online.containsKey(deviceId)) {
            return isLoggedIn(appId) ? DEVICE_OFFLINE : NOT_LOGGED_IN;
        }
        return take(appId, deviceId, msgType, msg, handoffMsg, null);
    }

    @Override
    public int sendBytes(String appId, byte[] bytes) {
        return take(appId, null, 0, null, null, bytes);
    }

    // ---- Internals ----

    private App app(String appId) {
        return apps.computeIfAbsent(appId, id -> new App());
    }

    private int take(String appId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg, byte[] bytes) {
        if (!isLoggedIn(appId)) {
            return NOT_LOGGED_IN;
        }
        sent.add(new Sent(appId, deviceId, msgType, msg, handoffMsg, bytes));
        return 0;
    }

    private void notifyOnline(String deviceId, int status, String deviceJson) {
        String listJson = getOnlineDeviceList();
        for (App app : apps.values()) {
            IOnlineListener listener = app.onlineListener;
            if (listener != null) {
                call(() -> listener.onRemoteDeviceOnOffline(deviceId, status, deviceJson, null));
                call(() -> listener.onRemoteDeviceOnOffline(null, DEVICE_LIST_STATUS, listJson, null));
            }
        }
    }

    private static void call(RemoteCall remoteCall) {
        try {
            remoteCall.run();
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "callback failed", e);
        }
    }
}
