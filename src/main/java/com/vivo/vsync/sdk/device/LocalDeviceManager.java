/*
 * Tracks the local side of device linking: the known remote devices, the currently connected
 * device, the local device id and three lazily created proxies (client, server, hand-off). init
 * sets up scanning on the caller's thread, then finishes on the init executor: it stores the base
 * service id, resolves the local id, optionally builds the hand-off proxy, sets isInit and
 * notifies DeviceLinkManager. All proxies report through the shared linkCallback, which updates
 * mDevices and nowDevice and forwards events to DeviceLinkManager. Devices reported before isInit
 * is set are only recorded; after that they are announced once and, with auto-connect, connected
 * on the task executor.
 */
package com.vivo.vsync.sdk.device;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vivo.vsync.sdk.Callback;
import com.vivo.vsync.sdk.ChannelDebugControl;
import com.vivo.vsync.sdk.Config;
import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.ScanLogger;
import com.vivo.vsync.sdk.channel.IServerProxy;
import com.vivo.vsync.sdk.channel.OpCallback;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.channel.inner.InnerClientImp;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;
import com.vivo.vsync.sdk.util.ExecutorCache;
import com.vivo.vsync.sdk.util.SeqGeneratorUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocalDeviceManager {
    private static final String TAG = "LocalDeviceManager";
    /**
     * Set from config.getServiceId() inside the init task; it is the service id of the cached
     * origin RemoteInfo and the service that onDeviceConnected stops advertising.
     */
    private String baseServiceId;
    private Config config;
    private HandleOffProxy handleOffProxy;
    /**
     * Becomes true only inside the init task; until then onFoundDevice records devices without
     * notifying or connecting.
     */
    private boolean isInit = false;
    /**
     * Built on the first getOriginRemoteInfo call and then reused unchanged.
     */
    private RemoteInfo originRemoteInfo;
    private IServerProxy serverProxy;
    private IClientProxy clientProxy;
    /**
     * Assigned only by onDeviceConnected through setNowDevice.
     */
    private IDevice nowDevice;
    //本地信息
    private VConnectionInfo vConnectionInfo = new VConnectionInfo();
    /**
     * add paths check contains first so a device is stored once, except the addAll in init;
     * getDevices hands out this list itself.
     */
    private List<IDevice> mDevices = new ArrayList<>();

    private void createClientProxyIfNeed() {
        if (clientProxy == null) {
            // Registering linkCallback at creation routes this proxy's scan and connection events
            // into this manager; linkCallback is a field initializer, so it is already set here.
            clientProxy = new ConnBaseClientProxy(this, config);
            clientProxy.registerCallback(linkCallback);
        }
    }

    private void createServerProxy() {
        if (serverProxy == null) {
            serverProxy = new ConnBaseServerProxy(this, config);
            serverProxy.registerCallback(linkCallback);
        }
    }

    /**
     * Shared singleton offering two executors: getTaskExecutor() for auto-connect attempts and
     * getInitTask() for init and caller-requested work.
     */
    private ExecutorCache getTaskExecutor() {
        return ExecutorCache.getInstance();
    }

    /**
     * 初始化扫描设备能力
     *
     * @param config
     */
    private void initFoundDevice(Config config) {
        // Runs synchronously inside init, before the asynchronous part is submitted.
        createClientProxyIfNeed();
        clientProxy.init(config);
    }

    /**
     * 初始化当前设备id
     */
    private void initLocalDeviceId() {
        String now = vConnectionInfo.getDeviceId();
        LinkLogger.i(TAG, "initLocalDeviceId now deviceId:" + now);
        // Only queries the proxy while the stored id is null or empty; the result is stored even
        // if empty, so an empty answer leads to another query on the next call.
        if (TextUtils.isEmpty(now)) {
            createClientProxyIfNeed();
            String myDeviceId = clientProxy.getMyDeviceId();
            vConnectionInfo.setDeviceId(myDeviceId);
            LinkLogger.i(TAG, "initLocalDeviceId myDeviceId:" + myDeviceId);
            if (!TextUtils.isEmpty(myDeviceId)) {
                // Seeds SeqGeneratorUtils with the local id, only when a non-empty id came back.
                SeqGeneratorUtils.getInstance().setBaseId(myDeviceId);
                ChannelDebugControl.getInstance().addDebugMsg(100, "本地deviceId:" + myDeviceId);
            } else {
                LinkLogger.e(TAG, "initLocalDeviceId myDeviceId getMyDeviceId null!");
            }
        } else {
            LinkLogger.i(TAG, "initLocalDeviceId myDeviceId:" + now);
        }
    }

    private void notifyHandleOnline(IDevice device) {
        DeviceLinkManager.getInstance().notifyHandleOnline(device);
    }

    private void notifyHandleOutline(IDevice device) {
        DeviceLinkManager.getInstance().notifyHandleOutline(device);
    }

    private void onFoundDevice(IDevice device, VScanInfo info) {
        // Before init completes, devices are kept for later (init may try the first one) but not
        // announced.
        if (!isInit) {
            if (!mDevices.contains(device)) {
                mDevices.add(device);
            }
            return;
        }
        // After init a device is announced only the first time, yet a connect attempt is queued on
        // every report, e.g. two scan hits give one notifyFoundDevice and two attempts, the second
        // skipped if the state is no longer DISCONNECTED.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            DeviceLinkManager.getInstance().notifyFoundDevice(device, info);
        }
        tryConnectFoundDevice(device);
    }


    private void setNowDevice(IDevice nowDevice) {
        LinkLogger.i(TAG, "setNowDevice:" + nowDevice);
        this.nowDevice = nowDevice;
    }

    /**
     * 开启自动连接时，尝试连接未连接的设备
     *
     * @param device
     */
    private void tryConnectFoundDevice(IDevice device) {
        getTaskExecutor().getTaskExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // Auto-connect and the DISCONNECTED state are checked when the task runs, not when
                // it is submitted; "extra" is passed as the connection source.
                if (config.isAutoConnect() && device.getConnState() == ConnState.DISCONNECTED) {
                    device.connSync("extra");
                }
            }
        });
    }

    public void addDevice(IDevice device) {
        LinkLogger.d("addDevice:" + device);
        // Any exception from the list is logged and swallowed, so the caller never sees a failure.
        try {
            if (!mDevices.contains(device)) {
                mDevices.add(device);
            }
        } catch (Exception e) {
            LinkLogger.w("addDevice exception:" + e);
        }
    }

    public ErrorCode cancelDockMessage() {
        LinkLogger.d(TAG, "cancelDockMessage");
        // Without hand-off support (config.isNeedHandleOff() false, or the init task not yet run)
        // there is nothing to cancel.
        if (handleOffProxy == null) {
            LinkLogger.e(TAG, "handleOffProxy = null,return error");
            return ErrorCode.NO_ACTION_OP;
        }
        return handleOffProxy.cancelDockMessage();
    }

    /**
     * 停止扫描设备
     *
     * @param serviceId
     */
    public void cancelScanService(String serviceId) {
        LinkLogger.i(TAG, "cancelScanService:" + serviceId);
        createClientProxyIfNeed();
        clientProxy.cancelScan(serviceId);
    }

    /**
     * 连接指定的远端设备
     *
     * @param device 远端设备
     * @param extra  来源
     * @return ERROR
     */
    public ErrorCode connDevice(final IDevice device, final String extra) {
        LinkLogger.i(TAG, "connDevice:" + device);
        // Returns SUCCESS at once; the attempt runs later on the init executor, is skipped unless
        // the device is DISCONNECTED then, and its outcome reaches callers only through
        // linkCallback state updates.
        getTaskExecutor().getInitTask().submit(new Runnable() {
            @Override
            public void run() {
                if (device.getConnState() == ConnState.DISCONNECTED) {
                    device.connSync(extra);
                }
            }
        });
        return ErrorCode.SUCCESS;
    }

    /**
     * 通知远端关闭连接，收到响应后断开设备
     *
     * @param device
     * @return
     */
    public ErrorCode disable(final IDevice device) {
        RemoteInfo remoteInfo = new RemoteInfo();
        String nowDeviceId = DeviceLinkManager.getInstance().getNowDeviceId();
        // The request targets DeviceLinkManager's current device id, not the passed device's id;
        // only the service id comes from the device.
        if (TextUtils.isEmpty(nowDeviceId)) {
            return ErrorCode.DEVICE_DISCONNECT;
        }
        remoteInfo.setDeviceId(DeviceLinkManager.getInstance().getNowDeviceId());
        remoteInfo.setServiceId(device.getBaseServiceId());
        Request request = new Request.Builder()
                .action("ACTION_DEVICE_INNER_DISCONNECT")
                .remoteInfo(remoteInfo)
                .dataParams("SWITCH_OFF")
                .timeout(3000L)
                .build();
        // Local disconnection waits for onResponse, so the remote is told first; SUCCESS below
        // only means the request was sent.
        InnerClientImp.getInstance().callAsync(request, new Callback() {
            @Override
            public void onResponse(Response response) {
                disconnectDevice(device);
            }
        });
        return ErrorCode.SUCCESS;
    }

    /**
     * 同步断开当前连接
     *
     * @param device
     */
    public void disconnectDevice(IDevice device) {
        LinkLogger.i(TAG, "disconnectDevice:" + device);
        // release can pass a null nowDevice here, which is only logged.
        if (device != null) {
            device.disconnect();
        } else {
            LinkLogger.e(TAG, "disconnectDevice device = null");
        }
    }

    /**
     * 确认连接
     *
     * @param device
     */
    public void ensureConnect(IDevice device) {
        LinkLogger.i(TAG, "ensureConnect");
        // serverProxy exists only after startAdvertise, so before that this is a logged no-op.
        if (serverProxy == null) {
            LinkLogger.e(TAG, "ensureConnect serverProxy == null");
            return;
        }
        serverProxy.ensureConnect(device);
    }

    /**
     * 获取base serviceId
     *
     * @return
     */
    public String getBaseServiceId() {
        return baseServiceId;
    }

    public Context getContext() {
        return DeviceLinkManager.getInstance().getContext();
    }

    public List<IDevice> getDevices() {
        LinkLogger.d(TAG, "getDevices:" + mDevices);
        // Returns the live list, so callers see later additions and removals.
        return mDevices;
    }

    /**
     * 本地deviceId
     *
     * @return
     */
    public String getLocalDeviceId() {
        return vConnectionInfo.getDeviceId();
    }

    /**
     * 本地信息
     *
     * @return
     */
    public VConnectionInfo getLocalDeviceInfo() {
        return vConnectionInfo;
    }

    public IDevice getNowDevice() {
        return nowDevice;
    }

    public String getNowDeviceId() {
        if (nowDevice == null) {
            return null;
        }
        return nowDevice.getDeviceId();
    }

    /**
     * 获取消息源
     *
     * @return
     */
    public RemoteInfo getOriginRemoteInfo() {
        // Values are copied on the first call and not refreshed, so a call before the init task
        // sets the local id and base service id caches whatever they were then.
        if (originRemoteInfo == null) {
            originRemoteInfo = new RemoteInfo();
            originRemoteInfo.setDeviceId(vConnectionInfo.getDeviceId());
            originRemoteInfo.setServiceId(baseServiceId);
        }
        return originRemoteInfo;
    }

    public void handleHandleOffIntent(final Intent intent) {
        // Deferred to the init executor; if the hand-off proxy is still absent when the task runs,
        // the intent is dropped with a warning.
        getTaskExecutor().getInitTask().submit(new Runnable() {
            @Override
            public void run() {
                if (handleOffProxy == null) {
                    LinkLogger.w(TAG, "handleHandleOffIntent handleOffProxy = null,return");
                    return;
                }
                handleOffProxy.handleHandleOffIntent(intent);
            }
        });
    }

    /**
     * 初始化
     *
     * @param config
     */
    public void init(final Config config) {
        // Stored before anything else because initFoundDevice, tryConnectFoundDevice and
        // HandleOffProxy read it.
        this.config = config;
        initFoundDevice(config);
        // The rest runs asynchronously, so init returns before the local id is known or
        // DeviceLinkManager is notified.
        getTaskExecutor().getInitTask()
                .submit(new Runnable() {
                    @Override
                    public void run() {
                        LinkLogger.i(TAG, "init run");
                        setBaseServiceId(config.getServiceId());
                        initLocalDeviceId();
                        if (config.isNeedHandleOff()) {
                            // Created once and wired to linkCallback like the other proxies;
                            // initHandleOff runs on every init.
                            if (handleOffProxy == null) {
                                handleOffProxy = new HandleOffProxy(LocalDeviceManager.this, config);
                                handleOffProxy.registerCallback(linkCallback);
                            }
                            handleOffProxy.initHandleOff();
                            // Set before the proxy's earlier devices are appended; addAll does not
                            // check for devices already in mDevices.
                            isInit = true;
                            mDevices.addAll(handleOffProxy.getPreDeviceList());
                            LinkLogger.d(TAG, "init after getDevices:" + mDevices);
                            DeviceLinkManager.getInstance().notifyInitSuccess();
                        } else {
                            isInit = true;
                            DeviceLinkManager.getInstance().notifyInitSuccess();
                            // Only the first cached device, one recorded by onFoundDevice before
                            // isInit, gets an auto-connect attempt.
                            if (mDevices.size() > 0) {
                                LinkLogger.i(TAG, "init success and try connect cache device");
                                tryConnectFoundDevice(mDevices.get(0));
                            } else {
                                LinkLogger.i(TAG, "init success and no cache device");
                            }
                        }
                    }
                });

    }

    public void onAccountChange() {
        LinkLogger.e(TAG, "onAccountChange");
        // Each device is marked DISCONNECTED with ACCOUNT_CHANGE before its link is actually
        // closed.
        for (IDevice device : mDevices) {
            device.updateConnState(ConnState.DISCONNECTED, ErrorCode.ACCOUNT_CHANGE, ConnAction.DISCONNECT);
            disconnectDevice(device);
        }
    }

    public void onLocalDisconnect(ErrorCode errorCode) {
        LinkLogger.e(TAG, "onLocalDisconnect:" + errorCode);
        // Only updates reported state; unlike onAccountChange it does not call disconnect.
        for (IDevice device : mDevices) {
            device.updateConnState(ConnState.DISCONNECTED, errorCode, ConnAction.DISCONNECT);
        }
    }

    /**
     * 拒绝连接
     *
     * @param device
     */
    public void rejectConnect(IDevice device) {
        LinkLogger.i(TAG, "rejectConnect");
        if (serverProxy == null) {
            LinkLogger.e(TAG, "rejectConnect serverProxy == null");
            return;
        }
        serverProxy.rejectConnect(device);
    }

    /**
     * 去注册，释放
     *
     * @return
     */
    public ErrorCode release() {
        // Exactly one path runs, in priority order: hand-off proxy, else client proxy, else
        // disconnect nowDevice and report DEVICE_NOT_INIT.
        if (handleOffProxy != null) {
            return handleOffProxy.release();
        } else if (clientProxy != null) {
            return clientProxy.release();
        } else {
            disconnectDevice(nowDevice);
            return ErrorCode.DEVICE_NOT_INIT;
        }
    }

    public void removeDevice(IDevice device) {
        LinkLogger.d("removeDevice:" + device);
        try {
            // Exceptions are logged and swallowed, as in addDevice.
            if (mDevices.contains(device)) {
                mDevices.remove(device);
            }
        } catch (Exception e) {
            LinkLogger.w("removeDevice exception:" + e);
        }
    }

    /**
     * 发送dock消息
     *
     * @param location
     * @param activityId
     * @param extra1
     * @param extra2
     * @return
     */
    public ErrorCode sendDockMessage(String location, int activityId, String extra1, int extra2) {
        LinkLogger.d(TAG, "sendDockMessage activityId:" + activityId);
        if (handleOffProxy == null) {
            LinkLogger.e(TAG, "handleOffProxy = null,return error");
            return ErrorCode.NO_ACTION_OP;
        }
        // One-element array lets the callbacks write the result; it starts as UNKNOWN.
        final ErrorCode[] errorCode = {ErrorCode.UNKNOWN};
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        handleOffProxy.sendDockMessage(location, activityId, extra1, extra2, new OpCallback<Void, Void>() {
            @Override
            public void onFail(ErrorCode error, Void payload) {
                LinkLogger.e(TAG, "onFail:" + error);
                errorCode[0] = error;
                if (countDownLatch != null) {
                    try {
                        countDownLatch.countDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(Void payload) {
                LinkLogger.i(TAG, "onSuccess");
                errorCode[0] = ErrorCode.SUCCESS;
                if (countDownLatch != null) {
                    try {
                        countDownLatch.countDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        try {
            // Blocks the caller for up to 10000 ms (1000 * 10); if no callback arrives, await
            // returns false without throwing and UNKNOWN is returned. The catch covers
            // interruption.
            countDownLatch.await(1000 * 10, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            LinkLogger.e(TAG, "handleOffProxy sendDockMessage timeout!!");
        }
        return errorCode[0];
    }

    public void setBaseServiceId(String baseServiceId) {
        this.baseServiceId = baseServiceId;
    }

    /**
     * 开始广播一个advertiseConfig对应的服务
     *
     * @param aconfig 广播配置
     * @return
     */
    public ErrorCode startAdvertise(AdvertiseConfig aconfig) {
        LinkLogger.d(TAG, "startAdvertise:" + aconfig);
        // Creating the server proxy here is what lets ensureConnect, rejectConnect and
        // stopAdvertise act.
        createServerProxy();
        return serverProxy.startAdvertise(aconfig);
    }

    /**
     * 扫描设备
     *
     * @param serviceId
     * @return
     */
    public ErrorCode startScanService(String serviceId) {
        LinkLogger.d(TAG, "startScanService:" + serviceId);
        createClientProxyIfNeed();
        // linkCallback is registered again on every call, in addition to the registration made
        // when the proxy was created.
        clientProxy.registerCallback(linkCallback);
        return clientProxy.startScan(serviceId);
    }

    /**
     * 停止广播serviceId
     *
     * @param serviceId
     */
    public void stopAdvertise(String serviceId) {
        LinkLogger.i(TAG, "stopAdvertise:" + serviceId);
        // Logged no-op when advertising was never started, which includes the stopAdvertise call
        // in onDeviceConnected.
        if (serverProxy == null) {
            LinkLogger.e(TAG, "stopAdvertise serverProxy == null");
            return;
        }
        serverProxy.stopAdvertise(serviceId);
    }

   //设备上下线状态的回调
    private LinkCallback linkCallback = new LinkCallback() {
        @Override
        public void onAppPullUpByDock() {
            LinkLogger.i(TAG, "onAppPullUpByDock");
            DeviceLinkManager.getInstance().notifyDockIntent();
        }

        @Override
        public void onDeviceConnected(IDevice device, ConnAction action) {
            LinkLogger.i(TAG, "onDeviceConnected :" + device + "," + action);
            // Order: record as current, add if new, stop advertising the base service, then
            // publish CONNECTED.
            setNowDevice(device);
            if (!mDevices.contains(device)) {
                addDevice(device);
            }
            stopAdvertise(baseServiceId);
            device.updateConnState(ConnState.CONNECTED, ErrorCode.SUCCESS, action);
        }

        @Override
        public void onDeviceConnecting(IDevice device, ConnAction action) {
            LinkLogger.i(TAG, "onDeviceConnecting :" + device + "," + action);
            device.updateConnState(ConnState.CONNECTING, ErrorCode.SUCCESS, action);
        }

        @Override
        public void onDeviceDisConnected(IDevice device, ErrorCode errorCode, ConnAction action) {
            LinkLogger.e(TAG, "onDeviceDisConnected :" + device + "," + action);
            device.updateConnState(ConnState.DISCONNECTED, errorCode, action);
        }

        @Override
        public void onDeviceLost(IDevice device) {
            LinkLogger.i(TAG, "onDeviceLost :" + device);
            // Lost devices are only removed; offline ones below are also reported to
            // DeviceLinkManager.
            removeDevice(device);
        }

        @Override
        public void onDeviceOffline(IDevice device) {
            ScanLogger.i(TAG, "onDeviceOffline :" + device);
            removeDevice(device);
            notifyHandleOutline(device);
        }

        @Override
        public void onDeviceOnline(IDevice device) {
            ScanLogger.i(TAG, "onDeviceOnline :" + device);
            // addDevice skips a device already in the list, but notifyHandleOnline is sent on
            // every report.
            addDevice(device);
            notifyHandleOnline(device);

        }

        @Override
        public void onInterceptConnect(IDevice device) {
            LinkLogger.i(TAG, "onInterceptConnect :" + device);
            // The connection waits on DeviceLinkManager; ensureConnect and rejectConnect are how
            // this class passes an answer to the server proxy.
            DeviceLinkManager.getInstance().notifyConnectEnsure(device);
        }

        @Override
        public void onScanCallback(IDevice device, VScanInfo info) {
            ScanLogger.i(TAG, "onScanCallback :" + device);
            onFoundDevice(device,info);
        }

        @Override
        public void onAccountChange() {
            LinkLogger.e(TAG, "LinkCallback onAccountChange");
            // Delegates to the outer method so accounts changed by callback and by direct call are
            // handled alike.
            LocalDeviceManager.this.onAccountChange();
        }
    };

}
