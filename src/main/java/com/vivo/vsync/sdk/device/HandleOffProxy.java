/*
 * Connects the link layer to the hand-off SDK singleton, HandOffAppSdk, for device discovery, dock
 * requests, small messages and file transfer. initHandleOff registers the listeners below and
 * blocks for up to five seconds waiting for a login callback. The SDK then reports connect,
 * disconnect, dock-status and Wi-Fi P2P events, which the listeners turn into device-state
 * updates, link callbacks and queued OpCallback results. Outgoing small data uses the Wi-Fi P2P io
 * control when it is connected and otherwise the data io control captured in onAppConnected; files
 * go over Wi-Fi P2P only. Incoming bytes on either path reach onReceiveData tagged with the local
 * base service id.
 */
package com.vivo.vsync.sdk.device;

import android.content.Intent;
import android.text.TextUtils;

import com.vivo.handoff.appsdk.HandOffAppSdk;
import com.vivo.handoff.appsdk.IAppSdk;
import com.vivo.handoff.appsdk.device.io.IDataIoControl;
import com.vivo.handoff.appsdk.entity.AppHandOffInfo;
import com.vivo.handoff.appsdk.entity.LoginInfo;
import com.vivo.handoff.appsdk.entity.ReadResult;
import com.vivo.handoff.appsdk.entity.SendResult;
import com.vivo.handoff.appsdk.listener.HandOffAppListener;
import com.vivo.handoff.appsdk.listener.RemoteDeviceOnlineStatusListener;
import com.vivo.handoff.appsdk.listener.SmallDataReadCallback;
import com.vivo.handoff.appsdk.listener.WiFip2pConnectListener;
import com.vivo.handoff.connectbase.connect.device.io.IWiFip2pIoControl;
import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;
import com.vivo.handoff.service.aidl.HandoffDevice;
import com.vivo.handoff.service.aidl.HandoffMsg;
import com.vivo.vsync.sdk.Config;
import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.ChannelType;
import com.vivo.vsync.sdk.channel.OpCallback;
import com.vivo.vsync.sdk.channel.ProcessFile;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.track.TrackerUtil;
import com.vivo.vsync.sdk.util.Util;
import com.vivo.vsync.sdk.util.UtilCrc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Relies on state and helpers it inherits rather than declares: wifiConnState, linkCallback,
 * localDeviceManager, config, onDisconnect, onReceiveData, saveFile and the Wi-Fi dispatch
 * methods. The SDK listeners and the public entry points all share this state.
 */
public class HandleOffProxy extends ConnBaseBasicProxy {
    private static final String TAG = "HandleOffProxy";

    /**
     * Set to true by a login success, by a receiverHandOff status of 0, or when initHandleOff
     * confirms the SDK is initialised. Set to false by a login failure and by both
     * service-disconnect events. The dock paths read it to decide whether to run initHandleOff
     * first.
     */
    private boolean isHandOffClientInit = false;
    /**
     * Callbacks from dock requests that are waiting for a dock status. Each resolving status
     * notifies every pending entry and then clears the list, except 30101, which leaves them
     * pending. Because it is copy-on-write, the listener can iterate it while sendDockMessage adds
     * to it.
     */
    private CopyOnWriteArrayList<OpCallback> dockStatusCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Replaced on every onAppConnected. sendDataImp uses it when the Wi-Fi P2P path is not usable.
     */
    private IDataIoControl iDataIoControl;
    /**
     * A one-element holder for the outcome of the most recent login callback, written from the
     * listener.
     */
    private ErrorCode[] initOffErrorCodes = new ErrorCode[1];
    /**
     * Exists only while initHandleOff is waiting. Login callbacks count it down when it is
     * present; at other times they only update state.
     */
    private CountDownLatch loginCountDownLatch;
    /**
     * Set once a Wi-Fi P2P connection is up. sendDataImp prefers it when wifiConnState is
     * CONNECTED, and sendFile writes file streams through it.
     */
    private IWiFip2pIoControl mConnectWiFip2pBaseIoControl;

    /**
     * Handed to the SDK builder in initHandleOff. Every callback here turns an SDK event into
     * device state or into results for queued callbacks.
     */
    private HandOffAppListener mAppHandOffListener = new HandOffAppListener() {
        @Override
        public void onAppConnectFailed(AppHandOffInfo appHandOffInfo, int errorCode, String errorStr) {
            super.onAppConnectFailed(appHandOffInfo, errorCode, errorStr);
            LinkLogger.i(TAG, "onAppConnectFailed:" + errorCode + ",errorString:" + errorStr);
            debug(" onAppConnectFailed== handoff: %s", appHandOffInfo.toString());
            String deviceId = appHandOffInfo.getDeviceId();
            // The device is looked up, not created, so a failure is reported against whatever the
            // cache already holds for this id.
            IDevice iDevice = getDeviceById(deviceId);
            //tell link
            onDisconnect(iDevice, ErrorCode.HANDLE_OFF_FAIL, ConnAction.CONNECT_FAIL);
        }

        @Override
        public void onAppConnected(AppHandOffInfo appHandOffInfo) {
            LinkLogger.i(TAG, "onAppConnected:" + appHandOffInfo);
            // The field is assigned before the null check, so a null io control from the SDK
            // replaces the previous one.
            iDataIoControl = appHandOffInfo.getDataIoControl();
            String deviceId = appHandOffInfo.getDeviceId();
            if (iDataIoControl == null) {
                LinkLogger.e(TAG, "onAppConnected mISmallDataIoControl == null");
                DeviceLinkManager.getInstance().notifyLogicError();
                return;
            }
            // Incoming HandoffMsg payloads on this connection go to smallDataReadCallback from now
            // on.
            iDataIoControl.setReadListener(smallDataReadCallback);
            HandoffDevice handOffDevice = appHandOffInfo.getHandoffDevice();
            if (handOffDevice == null) {
                LinkLogger.e(TAG, "onAppConnected handOffDevice = null!");
                return;
            }
            // Creates a cache entry owned by this proxy when the device has not been seen before,
            // so a first-time peer still gets an IDevice.
            IDevice iDevice = DeviceCache.getInstance().getOrCreateDevice(deviceId, HandleOffProxy.this);
            sendFunctionCode(deviceId);
            supplementInfo(iDevice, handOffDevice);
            // Connection success is reported only after supplementInfo has filled in the name,
            // type and connection info, so observers see a complete device.
            setConnectSuccess(iDevice, ConnAction.DO_CONNECT_SUCCESS);
        }

        @Override
        public void onAppDisconnected(AppHandOffInfo appHandOffInfo, int reason, String errorStr) {
            debug(" onAppDisconnected== handoff: %s,errorCode: %s,errorStr: %s", appHandOffInfo.toString(), reason, errorStr);
            ErrorCode errorCode = ErrorCode.SUCCESS;
            ConnAction connAction = ConnAction.DEFAULT;
            // Maps the SDK reason to an error code and an action. For example, reason 4 gives
            // REMOTE_USER_DISCONNECT with USER_DISCONNECT, and reason 1 falls to default and gives
            // HANDLE_OFF_DISCONNECT with DISCONNECT. The default case covers every unlisted value,
            // so the initial SUCCESS and DEFAULT values are always overwritten.
            switch (reason) {
                default:
                    errorCode = ErrorCode.HANDLE_OFF_DISCONNECT;
                    connAction = ConnAction.DISCONNECT;
                    break;
                case 3:
                    errorCode = ErrorCode.LOCAL_DISCONNECT;
                    connAction = ConnAction.USER_DISCONNECT;
                    break;
                case 4:
                    errorCode = ErrorCode.REMOTE_USER_DISCONNECT;
                    connAction = ConnAction.USER_DISCONNECT;
                    break;
                case 5:
                    errorCode = ErrorCode.REMOTE_DEVICE_OFF;
                    connAction = ConnAction.DISCONNECT;
                    break;
                case 6:
                    errorCode = ErrorCode.REMOTE_APP_OFF;
                    connAction = ConnAction.DISCONNECT;
                    break;
            }

            IDevice iDevice = getDeviceById(appHandOffInfo.getDeviceId());
            onDisconnect(iDevice, errorCode, connAction);
        }

        @Override
        public void onDockStatusListener(String dockDeviceID, int sequence, int dockStatus, String reasonStr) {
            super.onDockStatusListener(dockDeviceID, sequence, dockStatus, reasonStr);
            debug(" onDockStatusListener== dockDeviceID: %s sequence: %s dockStatus: %s reasonStr: %s", dockDeviceID, sequence, dockStatus, reasonStr);
            // 30100 resolves every pending callback with success and a null result, and 30103
            // fails them with HANDLE_OFF_ERROR_DOCK_APP_NONE_EXISTENT. 30101 only notifies the
            // link callback. Any other status fails them with HANDLE_OFF_FAIL.
            if (dockStatus == 30100) {
                LinkLogger.d(TAG, "onDockStatusListener send dock success");
                for (OpCallback callback : dockStatusCallbacks) {
                    callback.onSuccess(null);
                }
                dockStatusCallbacks.clear();
            } else if (dockStatus == 30101) {
                linkCallback.onAppPullUpByDock();
            } else if (dockStatus == 30103) {
                for (OpCallback callback : dockStatusCallbacks) {
                    callback.onFail(ErrorCode.HANDLE_OFF_ERROR_DOCK_APP_NONE_EXISTENT, null);
                }
                dockStatusCallbacks.clear();
            } else {
                for (OpCallback callback : dockStatusCallbacks) {
                    callback.onFail(ErrorCode.HANDLE_OFF_FAIL, null);
                }
                dockStatusCallbacks.clear();
            }
        }

        @Override
        public void onLoginServiceFailed(int errorCode) {
            LinkLogger.e(TAG, "onLoginServiceFailed:" + errorCode);
            // Records the failure and drops the init flag, then releases initHandleOff's wait
            // early instead of letting it run to the five-second timeout.
            initOffErrorCodes[0] = ErrorCode.HANDLE_OFF_LOGIN_FAIL;
            setHandOffClientInit(false);
            if (loginCountDownLatch != null) {
                try {
                    loginCountDownLatch.countDown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLoginServiceSuccess(LoginInfo loginInfo) {
            LinkLogger.i(TAG, "onLoginServiceSuccess:" + loginInfo);
            // Records success and marks the client initialised before releasing the waiter, so
            // initHandleOff sees the new state when it wakes.
            initOffErrorCodes[0] = ErrorCode.SUCCESS;
            setHandOffClientInit(true);
            if (loginCountDownLatch != null) {
                try {
                    loginCountDownLatch.countDown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnect() {
            LinkLogger.e(TAG, "onServiceDisconnect");
            // Clearing the flag makes the next dock request or dock intent run initHandleOff
            // again.
            setHandOffClientInit(false);
            onLocalDisconnect(ErrorCode.LOCAL_DISCONNECT);
        }

        @Override
        public void onServiceDisconnectApp(int reason, String reasonStr) {
            LinkLogger.e(TAG, "onServiceDisconnectApp：" + reason + "," + reasonStr);
            setHandOffClientInit(false);
            onLocalDisconnect(ErrorCode.LOCAL_DISCONNECT);
        }
    };

    /**
     * Forwards only HandoffMsg payloads to the link layer. Raw bytes and string messages are
     * logged and dropped.
     */
    private final SmallDataReadCallback smallDataReadCallback = new SmallDataReadCallback() {
        @Override
        public void onReadBytes(ReadResult readResult, byte[] bytes) {
            LinkLogger.d(TAG, "onReadBytes bytes:" + Util.toHexString(bytes));
        }

        @Override
        public void onReadHandoffMsg(ReadResult readResult, HandoffMsg handoffMsg) {
            LinkLogger.i(TAG, "onReadHandoffMsg HandoffMsg:" + handoffMsg);
            RemoteInfo remoteInfo = new RemoteInfo();
            remoteInfo.setDeviceId(readResult.getDeviceId());
            // The message carries no service id here, so the local base service id is always used.
            remoteInfo.setServiceId(localDeviceManager.getBaseServiceId());
            onReceiveData(remoteInfo, handoffMsg.msgBytes);
        }

        @Override
        public void onReadMessage(ReadResult readResult, String message) {
            debug("onReadMessage == readResult: %s  msg: %s:", readResult, message);
        }
    };

    /**
     * Drives wifiConnState and dispatches the outcome to the callbacks that openFileChannel
     * queued.
     */
    private final WiFip2pConnectListener wiFip2pConnectListener = new WiFip2pConnectListener() {

        @Override
        public void onWiFip2pConnectFailed(int errorCode) {
            LinkLogger.d(TAG, "onWiFip2pConnectFailed == errorCode:" + errorCode);
            // 201: the p2p link is already connected
            if (errorCode == 201) {
                wifiConnState = ConnState.CONNECTED;
                dispatchWifiConnectSuccess(ChannelType.File);
            } else {
                wifiConnState = ConnState.DISCONNECTED;
                // Every other code is converted through HandleOffUtil.transfer before the failure
                // is dispatched.
                dispatchWifiConnectFail(HandleOffUtil.transfer(errorCode));
            }
        }

        @Override
        public void onWiFip2pConnected(IWiFip2pConnect wiFip2pConnect) {
            LinkLogger.d(TAG, String.format("onWiFip2pConnected == :%s", wiFip2pConnect));
            // A missing connection object and a missing io control both fail with
            // HANDLE_OFF_FILE_CHANNEL_NULL, and both return before any read callback is attached.
            if (wiFip2pConnect != null) {
                mConnectWiFip2pBaseIoControl = wiFip2pConnect.getIoControl();
                if (mConnectWiFip2pBaseIoControl == null) {
                    LinkLogger.e(TAG, "openChannelCallback mConnectWiFip2pBaseIoControl null");
                    dispatchWifiConnectFail(ErrorCode.HANDLE_OFF_FILE_CHANNEL_NULL);
                    return;
                }
            } else {
                LinkLogger.e(TAG, "onWiFip2pConnected wiFip2pConnect = null");
                dispatchWifiConnectFail(ErrorCode.HANDLE_OFF_FILE_CHANNEL_NULL);
                return;
            }
            // The read callback is attached before the state becomes CONNECTED and success is
            // dispatched, so the inbound path exists by the time callers are told the channel is
            // open.
            mConnectWiFip2pBaseIoControl.addReadCallBack(readCallBack);
            wifiConnState = ConnState.CONNECTED;
            // Measures from the time openFileChannel last stamped. For example, a stamp at 1000
            // and a connect at 3500 tracks 2500 ms.
            TrackerUtil.trackWifiConnectSuccess(System.currentTimeMillis() - wifiOpenTimeStart);
            dispatchWifiConnectSuccess(ChannelType.File);
        }

        @Override
        public void onWiFip2pDisconnected() {
            LinkLogger.d(TAG, String.format(" == onWiFip2pDisconnected =="));
            // Only the state changes and nothing is dispatched, so the next openFileChannel starts
            // a fresh connect attempt.
            wifiConnState = ConnState.DISCONNECTED;
        }
    };

    /**
     * Attached to the Wi-Fi P2P io control on connect. Bytes take the same path as BLE messages,
     * file streams are saved through saveFile, and cancels and failures are only logged.
     */
    private IWiFip2pIoControl.ReadCallBack readCallBack = new IWiFip2pIoControl.ReadCallBack() {

        @Override
        public void onReadBytes(byte[] bytes, String extraJson, String deviceId, String appId, long payloadId) {
            debug("onReadBytes ===> dd:%s,appId:%s,payloadId:%s", deviceId, appId, payloadId);
            RemoteInfo remoteInfo = new RemoteInfo();
            remoteInfo.setDeviceId(deviceId);
            remoteInfo.setServiceId(localDeviceManager.getBaseServiceId());
            // The service id is always the local base id, matching the BLE path in
            // smallDataReadCallback.
            onReceiveData(remoteInfo, bytes);
        }

        @Override
        public void onReadCancel(String deviceId, String appId, long payloadId) {
            debug("onReadCancel ===> dd:%s,appId:%s,payloadId:%s", deviceId, appId, payloadId);
        }

        @Override
        public void onReadFailure(String deviceId, String appId, long payloadId) {
            debug("onReadFailure ===> dd:%s,appId:%s,payloadId:%s", deviceId, appId, payloadId);
        }

        @Override
        public void onReadFileInputStream(InputStream inputStream, String fileName, long inputStreamSize, long offset, String extra, String deviceId, String appId, long payloadId) {
            debug("onReadFileInputStream ===> inputStream:%s,fileName:%s,inputStreamSize:%s,offset:%s,dd:%s,appId:%s,payloadId:%s,extra:%s",
                    inputStream, fileName, inputStreamSize, offset, deviceId, appId, payloadId, extra);
            LinkLogger.i(TAG, "onReadFileInputStream inputStream:" + inputStream);
            saveFile(inputStream, fileName);
        }

    };
    /**
     * Stamped by openFileChannel whenever the channel is not yet connected, including repeat calls
     * during CONNECTING, so the tracked duration starts at the latest request.
     */
    public long wifiOpenTimeStart = 0;

    /**
     * Captured at construction and passed to the SDK builder on every init.
     */
    private String serviceId;

    /**
     * Per-device status changes create or update the cache entry and report online or offline to
     * the link callback. Whole-list changes are only logged.
     */
    private RemoteDeviceOnlineStatusListener remoteDeviceOnlineStatusListener = new RemoteDeviceOnlineStatusListener() {
        @Override
        public void onRemoteDeviceOnlineListChange(List<HandoffDevice> list) {// ignore
            LinkLogger.d(TAG, "onRemoteDeviceOnlineListChange");
        }

        @Override
        public void onRemoteDeviceOnlineStatusChange(String deviceId, boolean onlineStatus, HandoffDevice handoffDevice) {
            LinkLogger.d(TAG, "onRemoteDeviceOnlineStatusChange:" + deviceId + ",onlineStatus:" + onlineStatus + ",handoffDevice:" + handoffDevice);
            // Returns before touching the cache, so no entries are created while nobody is
            // listening.
            if (linkCallback == null) {
                return;
            }
            IDevice iDevice = DeviceCache.getInstance().getOrCreateDevice(deviceId, HandleOffProxy.this);
            supplementInfo(iDevice, handoffDevice);
            if (onlineStatus) {
                linkCallback.onDeviceOnline(iDevice);
            } else {
                linkCallback.onDeviceOffline(iDevice);
            }
        }
    };

    public HandleOffProxy(LocalDeviceManager deviceManager, Config config) {
        super(deviceManager, config);
        this.serviceId = deviceManager.getBaseServiceId();
    }

    /**
     * String.format runs before logging, so the argument count must match the specifiers. Extra
     * arguments, such as the map passed with no specifier in handleHandleOffIntent, are ignored.
     */
    private void debug(String format, Object... args) {
        LinkLogger.d(TAG, String.format(format, args));
    }

    /**
     * Copies the connection info (avatar, ip, name), the name and the mapped type from the
     * hand-off device onto iDevice. handOffDevice must not be null.
     */
    private void supplementInfo(IDevice iDevice, HandoffDevice handOffDevice) {
        VConnectionInfo vConnectionInfo = new VConnectionInfo();
        vConnectionInfo.setSelfAvatarUrl(handOffDevice.selfAvatarUrl);
        vConnectionInfo.setIpString(handOffDevice.remoteIp);
        vConnectionInfo.setEndPointName(handOffDevice.deviceName);
        iDevice.setConnectInfo(vConnectionInfo);
        iDevice.setName(handOffDevice.deviceName);
        iDevice.setDeviceType(transferDeviceType(handOffDevice.deviceType));
    }

    /**
     * Maps 241 to PHONE and 242 to PAD; any other value, for example 0, gives UNKNOWN.
     */
    private static DeviceType transferDeviceType(int deviceType) {
        if (deviceType == 241) {
            return DeviceType.PHONE;
        } else if (deviceType == 242) {
            return DeviceType.PAD;
        } else {
            return DeviceType.UNKNOWN;
        }
    }

    /**
     * The result of cancelRequestHandOff is only logged, and this method returns SUCCESS whatever
     * it is.
     */
    public ErrorCode cancelDockMessage() {
        LinkLogger.i(TAG, "cancelDockMessage");
        LinkLogger.d(TAG, "cancelDockMessage:" + HandOffAppSdk.getInstance().cancelRequestHandOff());
        return ErrorCode.SUCCESS;
    }

    @Override
    public void disconnectDevice(IDevice iDevice) {
        LinkLogger.w(TAG, "disconnectDevice");
        HandOffAppSdk.getInstance().disconnectHandOff();
    }

    /**
     * Returns a new list on every call, and an empty list when the SDK returns null or nothing.
     * Each entry passes through the device cache, so the IDevice objects returned are the same
     * instances other paths get for those ids.
     */
    public List<IDevice> getPreDeviceList() {
        List<HandoffDevice> handoffDevices = HandOffAppSdk.getInstance().getHandOffDeviceList();
        LinkLogger.i(TAG, "getPreDeviceList:" + handoffDevices);
        if (handoffDevices == null || handoffDevices.size() == 0) {
            return new ArrayList<>();
        }
        ArrayList<IDevice> devices = new ArrayList<>();
        for (HandoffDevice handOffDevice : handoffDevices) {
            IDevice iDevice = DeviceCache.getInstance().getOrCreateDevice(handOffDevice.deviceId, HandleOffProxy.this);
            supplementInfo(iDevice, handOffDevice);
            devices.add(iDevice);
        }
        return devices;
    }

    /**
     * Handles an incoming dock intent. It initialises the SDK if needed, marks the target device
     * CONNECTING, passes the intent to receiverHandOff and then settles the device state from the
     * returned status.
     */
    public void handleHandleOffIntent(Intent intent) {
        if (intent == null) {
            LinkLogger.d(TAG, "handleHandleOffIntent intent = null ignore");
            return;
        }
        // If lazy initialisation fails, it returns before any device state is touched or the
        // intent reaches the SDK.
        if (!isHandOffClientInit) {
            LinkLogger.e(TAG, "sendDockMessage now isHandOffClient is false");
            ErrorCode errorCode = initHandleOff();
            if (errorCode != ErrorCode.SUCCESS) {
                LinkLogger.e(TAG, "sendDockMessage error:" + errorCode);
                return;
            }
        }
        debug(" onNewIntent == intent is hashMap:%s  DOCK_FLAY_KEY:%s   APP_DEVICEID_KEY:%s", intent.getStringExtra("amk"),
                intent.getStringExtra("dfk"), intent.getStringExtra("adik"));
        String ddStr = intent.getStringExtra("adik");
        // Without a device id the intent is dropped, and the SDK never sees it.
        if (ddStr == null) {
            LinkLogger.w(TAG, "handleHandleOffIntent deviceId = null ignore");
            return;
        }
        // Looked up through DeviceLinkManager rather than the cache. A null device skips the state
        // updates, but the intent still goes to the SDK.
        IDevice iDevice = DeviceLinkManager.getInstance().getDeviceById(ddStr);
        if (iDevice != null) {
            // The device is marked CONNECTING before receiverHandOff runs, so observers see the
            // attempt even if the call takes time.
            iDevice.updateConnState(ConnState.CONNECTING, ErrorCode.SUCCESS, ConnAction.LOCAL_HANDLEOFF_DOCK);
        }
        DeviceLinkManager.getInstance().notifyDockIntent();
        int handOffStatus = HandOffAppSdk.getInstance().receiverHandOff(intent);
        debug("==receiverHandOffIntent == handOffStatus: %s", handOffStatus);

        // Only status 0 sets the init flag. The request parameters are logged and not used. 30008,
        // 30013 and every other non-zero status all leave the device DISCONNECTED with
        // HANDLE_OFF_ERROR_DOCK_CONNECT_FAIL; only the log line differs.
        if (handOffStatus == 0) {
            setHandOffClientInit(true);
            Map<String, String> paramsAndDataMap = HandOffAppSdk.getInstance().getRequestHandOffParams(intent);
            if (paramsAndDataMap != null && paramsAndDataMap.size() > 0) {// ignore
                debug("==receiverHandOffIntent SUCCESS_CODE", paramsAndDataMap);
            }
        } else if (30008 == handOffStatus) {
            debug("==receiverHandOffIntent == ERROR_RECEIVER_HANDOFF_FAILED");
            if (iDevice != null) {
                iDevice.updateConnState(ConnState.DISCONNECTED, ErrorCode.HANDLE_OFF_ERROR_DOCK_CONNECT_FAIL, ConnAction.LOCAL_HANDLEOFF_DOCK);
            }
        } else if (30013 == handOffStatus) {
            debug("==receiverHandOffIntent == ERROR_ONLY_SUPPORT_PAD_USE");
            if (iDevice != null) {
                iDevice.updateConnState(ConnState.DISCONNECTED, ErrorCode.HANDLE_OFF_ERROR_DOCK_CONNECT_FAIL, ConnAction.LOCAL_HANDLEOFF_DOCK);
            }
        } else {
            if (iDevice != null) {
                iDevice.updateConnState(ConnState.DISCONNECTED, ErrorCode.HANDLE_OFF_ERROR_DOCK_CONNECT_FAIL, ConnAction.LOCAL_HANDLEOFF_DOCK);
            }
        }
    }

    /**
     * Blocks the caller for up to five seconds on first use. If the SDK already reports itself
     * initialised, it returns SUCCESS immediately without registering listeners again.
     */
    public ErrorCode initHandleOff() {
        LinkLogger.i(TAG, "initHandleOff");
        if (HandOffAppSdk.getInstance().isInit()) {
            LinkLogger.w(TAG, "initHandleOff has init");
            return ErrorCode.SUCCESS;
        }
        // Listeners go in before init so that events raised during init are not missed.
        HandOffAppSdk.getInstance().setRemoteDeviceOnlineStatusListener(remoteDeviceOnlineStatusListener);
        IAppSdk.AppSdkBuilder appSdkBuilder = IAppSdk.AppSdkBuilder.newBuilder(getContext())
                .setHandOffListener(mAppHandOffListener).setWiFip2pConnectListener(wiFip2pConnectListener)
                .setServiceId(serviceId);
        // Maps the config value to the SDK hand-off type: 1 gives 2, 2 gives 3, and anything else,
        // for example 0, gives 1.
        if (config.getHandleOffChannelType() == 1) {
            appSdkBuilder.setHandOffType(2);
        } else if (config.getHandleOffChannelType() == 2) {
            appSdkBuilder.setHandOffType(3);
        } else {
            appSdkBuilder.setHandOffType(1);
        }
        // The latch is made before init, so a login callback that comes at once finds it.
        if (loginCountDownLatch == null) {
            loginCountDownLatch = new CountDownLatch(1);
        }
        // The boolean result is only logged. Success is decided by isInit after the wait.
        boolean initStatus = HandOffAppSdk.getInstance().init(appSdkBuilder);
        try {
            // The await result is ignored, so a timeout falls through to the same isInit check as
            // a counted-down latch.
            loginCountDownLatch.await(5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A CountDownLatch cannot be reset. Clearing it stops later login callbacks from touching
        // a used latch and makes the next call create a fresh one.
        loginCountDownLatch = null;
        LinkLogger.d(TAG, "initHandleOff initStatus: " + initStatus);
        if (HandOffAppSdk.getInstance().isInit()) {
            LinkLogger.w(TAG, "initHandleOff 2 has init");
            setHandOffClientInit(true);
            return ErrorCode.SUCCESS;
        }
        // Returned both when login failed and when no callback arrived within the timeout.
        return ErrorCode.HANDLE_OFF_LOGIN_FAIL;
    }

    @Override
    public void openFileChannel(IDevice iDevice, OpCallback callback) {
        LinkLogger.i(TAG, "openFileChannel now wifi state is " + wifiConnState);
        addWifiConnectOpCallback(callback);
        if (wifiConnState == ConnState.CONNECTED) {
            callback.onSuccess(ChannelType.File);
            return;
        }
        wifiOpenTimeStart = System.currentTimeMillis();

        if (wifiConnState == ConnState.CONNECTING) {
            LinkLogger.d(TAG, "openFileChannel now is CONNECTING, return!");
            return;
        }
        LinkLogger.d(TAG, "openFileChannel tryConnectWiFip2p");
        HandOffAppSdk.getInstance().tryConnectWiFip2p();
        wifiConnState = ConnState.CONNECTING;
    }

    @Override
    public ErrorCode release() {
        LinkLogger.d(TAG, "release");
        HandOffAppSdk.getInstance().release();
        return ErrorCode.SUCCESS;
    }

    @Override
    public ErrorCode sendDataImp(RemoteInfo remoteInfo, byte[] data) {
        if (data == null) {
            LinkLogger.e(TAG, "sendDataImp data = null");
            return ErrorCode.LOGIC_ERROR;
        }

        // The checksum is used only in the log line, to help match sent and received packets.
        int crc = (int) UtilCrc.crc16ccitt_XModel(data);
        LinkLogger.d(TAG, "sendDataImp " + "DATA:[" + data.length + "] (" + crc + ") " + Util.toHexString(Util.split(data)));
        if (mConnectWiFip2pBaseIoControl != null && wifiConnState == ConnState.CONNECTED) {// wifi
            String appId = HandOffAppSdk.getInstance().getAppId();
            LinkLogger.d(TAG, "sendDataImp wifi channel: appId:" + appId);
            // Written with an empty extra string and the SDK's app id.
            mConnectWiFip2pBaseIoControl.writeBytes(data, "", appId, null);
            return ErrorCode.SUCCESS;
        }
        //ble
        long time = System.currentTimeMillis();
        HandoffMsg handoffMsg = new HandoffMsg();
        handoffMsg.msgBytes = data;
        handoffMsg.type = 1;
        handoffMsg.msgStr = "";
        SendResult sendResult = iDataIoControl.sendHandOffMessage(handoffMsg);
        // A null send result is reported as UNKNOWN and tracked as a failure.
        if (sendResult == null) {
            LinkLogger.e(TAG, "sendDataImp sendResult error:" + sendResult);
            ErrorCode errorCode = ErrorCode.UNKNOWN;
            TrackerUtil.trackBasicRequestFail(errorCode.getCode());
            return errorCode;
        }

        // A zero result counts as success. A non-zero result is converted through
        // HandleOffUtil.transfer, tracked and returned.
        if (sendResult.getSendResult() == 0) {
            TrackerUtil.trackBasicRequestSuccess(System.currentTimeMillis() - time);
        } else {
            int resultCode = sendResult.getSendResult();
            LinkLogger.e(TAG, "sendDataImp sendResult error::" + resultCode);
            ErrorCode errorCode = HandleOffUtil.transfer(resultCode);
            TrackerUtil.trackBasicRequestFail(errorCode.getCode());
            return errorCode;
        }
        LinkLogger.d(TAG, "sendDataImp ble channel sendResult:" + sendResult);
        return ErrorCode.SUCCESS;
    }

    /**
     * Requests a dock hand-off. The callback is settled either here, when init or the request is
     * refused, or later by the dock status in onDockStatusListener.
     */
    public void sendDockMessage(String deviceId, int activityId, String param, int launchType, OpCallback callback) {
        LinkLogger.d(TAG, "sendDockMessage activityId:dd:" + deviceId + "," + activityId + ",launchType:" + launchType);
        // An activity id of 0 is replaced with 25; any other value is passed through.
        if (activityId == 0) {
            LinkLogger.e(TAG, "sendDockMessage set default activity id 25");
            activityId = 25;
        }
        if (!isHandOffClientInit) {
            LinkLogger.e(TAG, "sendDockMessage now isHandOffClient is false");
            ErrorCode errorCode = initHandleOff();
            if (errorCode != ErrorCode.SUCCESS) {
                // On init failure the callback gets the init error and is never queued, so no dock
                // status will reach it.
                if (callback != null) {
                    callback.onFail(errorCode, null);
                }
                LinkLogger.e(TAG, "sendDockMessage error:" + errorCode);
                return;
            }
        }
        // Converts the caller's launch type for the SDK. The result goes both into the parameter
        // map and into the request call.
        int handoffLaunchType = HandleOffUtil.turnToLaunchType(launchType);
        LinkLogger.d(TAG, "sendDockMessage now handleOffType:" + handoffLaunchType);
        HashMap<String, String> scanDockParamsMapFirst = new HashMap<>();
        scanDockParamsMapFirst.put("HANDLE_OFF_KEY", param);
        scanDockParamsMapFirst.put("handoff_launch_type", handoffLaunchType + "");
        // The callback joins the shared list. A refused request below fails it along with any
        // callbacks still pending from earlier dock requests; an accepted one leaves them for the
        // dock status that onDockStatusListener reports.
        dockStatusCallbacks.add(callback);
        int handOffState = 0;
        // A null or empty device id sends an untargeted request; otherwise the request names that
        // device.
        if (TextUtils.isEmpty(deviceId)) {
            handOffState = HandOffAppSdk.getInstance().requestHandOff(activityId, scanDockParamsMapFirst, handoffLaunchType);
        } else {
            handOffState = HandOffAppSdk.getInstance().requestHandOff(activityId, deviceId, scanDockParamsMapFirst, handoffLaunchType);
        }

        LinkLogger.d(TAG, "sendDockMessage handOffState:" + handOffState);
        if (handOffState != 0) {
            ErrorCode errorCode = HandleOffUtil.transfer(handOffState);
            for (OpCallback pendingCallback : dockStatusCallbacks) {
                pendingCallback.onFail(errorCode, null);
            }
            dockStatusCallbacks.clear();
        }
    }

    @Override
    public ErrorCode sendFile(RemoteInfo remoteInfo, final ProcessFile processFile) {
        LinkLogger.i(TAG, "sendFile:" + processFile);
        InputStream fileInputStream = processFile.inputStream;
        if (fileInputStream == null) {
            LinkLogger.e(TAG, "sendFile not exist:" + processFile);
            return ErrorCode.FILE_NOT_EXIST;
        }

        try {
            LinkLogger.d(TAG, "sendFile stream available:" + fileInputStream.available());
            // The JSON form of processFile is passed both as the file name and as the extra
            // string, so the receiver gets the metadata with the stream.
            String name = ProcessFile.getJsonString(processFile);
            LinkLogger.d(TAG, "sendFile writeInputStream:" + processFile);
            final long timeBegin = System.currentTimeMillis();
            // Any exception raised while starting the write, including one from available() above,
            // returns FILE_TRANSFER_ERROR.
            mConnectWiFip2pBaseIoControl.writeInputStream(fileInputStream, name, processFile.fileSize, name, HandOffAppSdk.getInstance().getAppId(),
                    new IWiFip2pIoControl.WriteCallBack() {
                        @Override
                        public void onWriteCancel(String deviceId, String appId, long payloadId) {
                            LinkLogger.d(TAG, String.format("writeCallBack onWriteCancel == dd:%s,appId:%s,payloadId:%s",
                                    deviceId, appId, payloadId));
                            if (processFile != null) {
                                // A cancel is reported to the listener as FILE_TRANSFER_ERROR but,
                                // unlike onWriteFailed, is not tracked.
                                processFile.onFileTransferListener.onFail(processFile, ErrorCode.FILE_TRANSFER_ERROR);
                            }
                        }

                        @Override
                        public void onWriteComplete(String deviceId, String appId, long payloadId) {
                            LinkLogger.d(TAG, String.format("writeCallBack onWriteComplete == dd:%s,appId:%s,payloadId:%s",
                                    deviceId, appId, payloadId));
                            if (processFile != null) {
                                processFile.onFileTransferListener.onSuccess(processFile);
                                // The size is divided as a long, so 2,500 bytes is tracked as 2.
                                // The duration runs from just before writeInputStream was called.
                                TrackerUtil.trackFileTransferSuccess(System.currentTimeMillis() - timeBegin, processFile.fileSize / 1000);
                            }
                        }

                        @Override
                        public void onWriteFailed(String deviceId, String appId, long payloadId) {
                            LinkLogger.d(TAG, String.format("writeCallBack onWriteFailed == dd:%s,appId:%s,payloadId:%s",
                                    deviceId, appId, payloadId));
                            ErrorCode errorCode = ErrorCode.FILE_TRANSFER_ERROR;
                            // The failure is tracked before the listener runs.
                            TrackerUtil.trackFileTransferFail(errorCode.getCode());
                            if (processFile != null) {
                                processFile.onFileTransferListener.onFail(processFile, errorCode);
                            }
                        }

                        @Override
                        public void onWriting(String deviceId, String appId, long payloadId, long totalBytes, long bytesTransferred) {
                            LinkLogger.d(TAG, String.format("writeCallBack onWriting == dd:%s,appId:%s,payloadId:%s,totalBytes:%s,bytesTransferred:%s",
                                    deviceId, appId, payloadId, totalBytes, bytesTransferred));
                        }
                    });
        } catch (Exception e) {
            LinkLogger.e(TAG, "sendFile FileInputStream:", e);
            return ErrorCode.FILE_TRANSFER_ERROR;
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * Public so that code outside this class can also flip the flag. It only records the value and
     * does not touch the SDK.
     */
    public void setHandOffClientInit(boolean handOffClientInit) {
        LinkLogger.d(TAG, "setHandOffClientInit:" + handOffClientInit);
        isHandOffClientInit = handOffClientInit;
    }
}
