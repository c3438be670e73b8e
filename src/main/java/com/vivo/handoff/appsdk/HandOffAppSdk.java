/*
 * Runs the app side of a handoff SDK as a lazily created singleton that binds to a remote handoff
 * service and forwards requests to it. Startup is asynchronous: init stores the builder and
 * application context and asks ConnectBase for the local device ID. Only when that lookup succeeds
 * is the service bound. onServiceConnected then calls initAppSdk, which registers callbacks,
 * registers the app, and reports login success or failure through the builder's InitCallback. The
 * request, cancel and disconnect calls test serviceManager and return 30010 while it is null, so
 * that field marks whether the service is usable. release and onServiceDisconnected tear the same
 * state back down.
 */
package com.vivo.handoff.appsdk;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.vivo.connect.ConnectBase;
import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.handoff.IServiceManager;
import com.vivo.handoff.appsdk.device.io.HandOffAppManager;
import com.vivo.handoff.appsdk.entity.LoginInfo;
import com.vivo.handoff.appsdk.listener.RemoteDeviceOnlineStatusListener;
import com.vivo.handoff.appsdk.listener.wrapper.DispatchCallbackWrapperImpl;
import com.vivo.handoff.appsdk.receiver.AppConnectListener;
import com.vivo.handoff.appsdk.receiver.OnlineStatusListener;
import com.vivo.handoff.appsdk.receiver.ServiceMsgReceiverListener;
import com.vivo.handoff.appsdk.tools.AppSdkTools;
import com.vivo.handoff.appsdk.wifip2p.WiFip2pConnectCallbackWrapper;
import com.vivo.handoff.connectbase.connect.device.IDeviceControl;
import com.vivo.handoff.connectbase.connect.device.wifip2p.IWiFip2pConnect;
import com.vivo.handoff.service.aidl.HandoffApp;
import com.vivo.handoff.service.aidl.HandoffDevice;
import com.vivo.handoff.service.aidl.HandoffMsg;
import com.vivo.handoff.util.GsonUtil;

import app.errlog.AppLogger;
import app.log.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as its own ServiceConnection, so bindService, unbindService and the connect and disconnect
 * callbacks all refer to this same object.
 */
public final class HandOffAppSdk implements IAppSdk, ServiceConnection {
    public static final String APP_SDK_TAG = "AppSdk";
    public static final String HANDOFF_TAG = "HandOff";
    public static final String IAPP_SDK_TAG = "IAppSdk";

    /**
     * bindHandOffService puts both the action and this explicit package and class component on its
     * bind intent.
     */
    public static final String SERVICE_PACKAGE = "com.vivo.connbase";
    public static final String SERVICE_ACTION = "com.vivo.handoffserviceremote";
    public static final String SERVICE_CLASS_NAME
            = "com.vivo.handoff.service.HandoffServiceRemote";
    /**
     * Application context obtained in init, not the caller's own context; it is used for
     * bindService and unbindService and is nulled by release.
     */
    public Context context;
    public String appId;
    /**
     * Local device ID, filled in asynchronously by deviceIdSuccessListener; null until the
     * ConnectBase lookup succeeds.
     */
    public String sourceDeviceId;
    /**
     * Device ID from the last valid intent in receiverHandOff, kept so that initAppSdk can replay
     * a deferred request with it.
     */
    public String targetDeviceId;

    /**
     * Set true as soon as init starts, before the service is bound. It is cleared by
     * dispatchLoginFailed, onServiceDisconnected and release, and set again when initApp succeeds.
     */
    public boolean initialized;
    public IAppSdk.AppSdkBuilder builder;
    /**
     * Default used until init overwrites it with the builder's value.
     */
    public int deviceType = 240;
    /**
     * Sequence for outgoing dock requests; incrementAndGet means the first request carries 2 and
     * the next carries 3.
     */
    public final AtomicInteger msgSequence = new AtomicInteger(1);
    /**
     * Remote binder proxy, set in onServiceConnected and nulled on teardown or login failure; the
     * public calls use it as their test for whether the service is ready.
     */
    public IServiceManager serviceManager;
    /**
     * Set when receiverHandOff runs before the service is bound; initAppSdk consumes it once.
     */
    public boolean pendingHandOff;
    /**
     * Wrapper around the builder's WiFi P2P listener, built in init and shared by
     * AppConnectListener and tryConnectWiFip2p.
     */
    public IWiFip2pConnect.ConnectWiFip2pCallBack wiFip2pCallback;
    /**
     * Created in initAppSdk and cleared in release; while it is null,
     * setRemoteDeviceOnlineStatusListener parks the listener in onlineStatusListener instead.
     */
    public OnlineStatusListener onlineCallback;
    /**
     * Listener parked before login; initAppSdk moves it into onlineCallback and then clears this
     * field.
     */
    public RemoteDeviceOnlineStatusListener onlineStatusListener;
    public static final boolean DEBUG = false;

    /**
     * Prefixes every info line with the current appId, which prints as null before init; logError
     * adds no such prefix.
     */
    public final void logInfo(String format, Object... params) {
        AppLogger.info(IAPP_SDK_TAG,
                String.format("appId:%s ", appId) + String.format(format, params));
    }

    public final void logError(String format, Object... params) {
        AppLogger.error(IAPP_SDK_TAG, String.format(format, params));
    }

    /**
     * The only context this singleton holds is the application context taken in init.
     */
    @SuppressLint("StaticFieldLeak")
    public static HandOffAppSdk instance;

    public HandOffAppSdk() {
        // Sets the shared AppLogger tag prefix and level each time an instance is constructed.
        AppLogger.setTagPrefix(HANDOFF_TAG);
        AppLogger.setLevel(3);
    }

    public static IAppSdk getInstance() {
        // Lazy creation that checks again under the class lock, so two racing first callers get
        // the same object.
        if (instance == null) {
            synchronized (HandOffAppSdk.class) {
                if (instance == null) {
                    instance = new HandOffAppSdk();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isInit() {
        return initialized;
    }

    @Override
    public boolean init(final IAppSdk.AppSdkBuilder appSdkBuilder) {
        logInfo("HandOffAppSdk BUILD_TIME:%s VERSION_NAME:%s VERSION_CODE:%s GIT_COMMIT_ID:%s",
                "202208311033", "1.1.1.4", 1114,
                "ff07a058445d0d952bde60d286f4ce2543460c15");
        logInfo("init isInit:%s----->", initialized);
        // This check runs before the initialized test, so a null builder or context throws even
        // when the SDK is already initialized.
        if (appSdkBuilder == null || appSdkBuilder.getContext() == null) {
            throw new NullPointerException("builder or builder.getContext() is null");
        }
        // A second init while initialized returns false and leaves all state untouched; release
        // resets the flag so init can run again.
        if (initialized) {
            return false;
        }
        try {
            // The flag is set before any async work, so isInit reports true while login is still
            // pending.
            initialized = true;
            builder = appSdkBuilder;
            deviceType = appSdkBuilder.getDeviceType();
            context = appSdkBuilder.getContext().getApplicationContext();
            wiFip2pCallback = new WiFip2pConnectCallbackWrapper(builder.getWiFip2pListener());
            appId = AppSdkTools.getAppId(context); //获取appId

            // fetchLocalDeviceId returns at once; the device ID, the bind and the login result all
            // arrive later, so a true return only means startup has begun.
            fetchLocalDeviceId(context); //获取本端唯一标识dd

            logInfo("init appId:%s----->", appId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 目标方接收接力发送的intent，intent中带有发起方设备的dd，
     * 服务已连接时直接请求接力，否则等服务连接后再请求
     */
    @SuppressLint("WrongConstant")
    @Override
    public int receiverHandOff(Intent intent) {
        int resultCode;
        try {
            // A valid intent carries the extra dfk equal to dfv and a non-empty adik device ID. A
            // null intent throws here and is mapped to 30006.
            String key = intent.getStringExtra("dfk");
            String deviceId = intent.getStringExtra("adik");
            boolean result = "dfv".equals(key)
                    && !TextUtils.isEmpty(deviceId);
            if (!result) {
                resultCode = 30008;
                logInfo("receiverHandOff ERROR_RECEIVER_INVALID_HANDOFF");
            } else {
                // The extras are removed, so handing in the same intent again fails validation
                // with 30008 instead of repeating the handoff.
                intent.removeExtra("dfk");
                intent.removeExtra("adik");
                targetDeviceId = deviceId;
                // With the service bound, the service's code is returned as is. Otherwise the
                // request is deferred and 0 is returned; initAppSdk later sends it without
                // reporting that result.
                if (serviceManager != null) {
                    resultCode = serviceManager.requestAppHandoff(appId, deviceId);
                    logInfo("receOiverHandOff ServiceManager.requestAppHandoff "
                            + "appId:%s dd:%s resultCode:%s", appId, deviceId, resultCode);
                } else {
                    pendingHandOff = true;
                    resultCode = 0;
                    logInfo("receiverHandOff LazyReceiverHandOff SUCCESS_CODE");
                }
            }
        } catch (Exception e) {
            resultCode = 30006;
            logError("receiverHandOff ERROR_SERVICE_EXCEPTION");
            e.printStackTrace();
        }
        return resultCode;
    }

    @Override
    public Map<String, String> getRequestHandOffParams(Intent intent) {
        // Returns an empty map when the intent is null or has no amk extra; otherwise it returns
        // whatever GsonUtil.acceptDockMessage parses from that extra.
        HashMap<String, String> requestParams = new HashMap<>();
        if (intent != null) {
            // amk is the same key that requestHandOff uses for the serialized caller parameters
            // inside its dock message.
            String applicationMsg = intent.getStringExtra("amk");
            if (!TextUtils.isEmpty(applicationMsg)) {
                requestParams = GsonUtil.acceptDockMessage(
                        intent.getStringExtra("amk"));
            }
        }
        logInfo("getRequestHandOffParams requestParams:%s", requestParams);
        return requestParams;
    }

    /**
     * Delegates with builder.getLaunchType(), so the launch type set on the builder applies to any
     * request that does not name one.
     */
    @Override
    public int requestHandOff(@IntRange(from = 0L,
            to = 255L) int pendingProcessClass,
            String deviceId,
            HashMap<String, String> requestParams) {
        // Before init() and after release() there is no service (nor builder): 30010.
        return serviceManager == null ? 30010 : requestHandOff(pendingProcessClass, deviceId,
                requestParams, builder.getLaunchType());
    }


    @Override
    public int requestHandOff(@IntRange(from = 0L,
            to = 255L) int pendingProcessClass,
            String deviceId,
            HashMap<String, String> requestParams,
            int launchType) {
        // A null map is replaced so that the device ID can still be added.
        if (requestParams == null) {
            requestParams = new HashMap<>(1);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            // The device ID is written into the caller's own map, so the entry is still there
            // after the call returns.
            requestParams.put("request_handoff_device_id", deviceId);
        }
        logInfo("requestHandOff send docker dd:%s---> launchType: %s", deviceId, launchType);
        return requestHandOff(pendingProcessClass, requestParams, launchType);
    }

    /**
     * Same defaulting as the device-ID overload, without the device entry.
     */
    @Override
    public int requestHandOff(@IntRange(from = 0L,
            to = 255L) int pendingProcessClass,
            HashMap<String, String> requestParams) {
        // Before init() and after release() there is no service (nor builder): 30010.
        return serviceManager == null ? 30010
                : requestHandOff(pendingProcessClass, requestParams, builder.getLaunchType());
    }

    @Override
    public int requestHandOff(@IntRange(from = 0L,
            to = 255L) int pendingProcessClass,
            HashMap<String, String> requestParams,
            int launchType) {
        int resultCode;
        try {
            logInfo("requestHandOff send docker ---> launchType: %s", launchType);
            // Example: class 5, params {k=v} and launchType 1 give
            // link_icon_pending_process_class=5, amk holding the JSON of {k=v}, support_dock=true
            // and handoff_launch_type=1. With launchType 2, support_dock becomes false.
            HashMap<String, String> dockMessage = new HashMap<>();
            dockMessage.put("link_icon_pending_process_class",
                    String.valueOf(pendingProcessClass));
            dockMessage.put("amk",
                    requestParams == null ? "" : GsonUtil.appDockMessage(requestParams));
            dockMessage.put("support_dock",
                    String.valueOf(launchType == 1));
            dockMessage.put("handoff_launch_type", String.valueOf(launchType));
            // Checked again here because the device-ID overload reaches this method without a null
            // test of its own.
            if (serviceManager != null) {
                dockMessage.put("agreement_type",
                        String.valueOf(builder.getHandOffType()));
                String msg = GsonUtil.appDockMessage(dockMessage);
                HandoffMsg handoffMsg = new HandoffMsg();
                // Each request takes a fresh sequence number, carried in HandoffMsg.type, so a
                // dock-status report can name the request it belongs to.
                handoffMsg.type = msgSequence.incrementAndGet();
                // 300 is the message type this class sends for dock requests; cancelRequestHandOff
                // sends 301.
                int sendResult = serviceManager.sendMsg(appId, 300, msg, handoffMsg);
                if (sendResult < 0) {
                    // 发送失败时以消息序列号回调dock状态
                    dispatchDockStatus("", handoffMsg.type, 30102, "");
                }
                // 0 is returned even when sendResult is negative; in that case the failure reaches
                // the app only through the dock-status callback above.
                resultCode = 0;
                logInfo("requestHandOff send docker msg:%s sendResult:%s", msg, sendResult);
            } else {
                resultCode = 30010;
                logInfo("requestHandOff send docker ERROR_NOT_LOGIN_SERVICE");
            }
        } catch (Exception e) {
            // Any exception, including RemoteException from the binder, maps to 30006.
            resultCode = 30006;
            logError("requestHandOff send docker ERROR_SERVICE_EXCEPTION");
            e.printStackTrace();
        }
        return resultCode;
    }

    @Override
    public int cancelRequestHandOff() {
        int resultCode;
        try {
            if (serviceManager != null) {
                // Sends type 301 with no payload and no HandoffMsg. The send result is ignored, so
                // 0 only means the call reached the service without throwing.
                serviceManager.sendMsg(appId, 301, null, null);
                resultCode = 0;
                logInfo("cancelRequestHandOff SUCCESS_CODE");
            } else {
                resultCode = 30010;
                logInfo("cancelRequestHandOff ERROR_NOT_LOGIN_SERVICE");
            }
        } catch (Exception e) {
            resultCode = 30006;
            logError("cancelRequestHandOff ERROR_SERVICE_EXCEPTION");
            e.printStackTrace();
        }
        return resultCode;
    }

    @Override
    public int disconnectHandOff() {
        int result;
        try {
            // Returns the service's own code. RemoteException maps to 30006 and any other
            // exception to 30014, and the result is logged through Logger rather than AppLogger.
            if (serviceManager != null) {
                result = serviceManager.disconnectHandoff(appId);
            } else {
                result = 30010;
            }
        } catch (RemoteException e) {
            result = 30006;
            e.printStackTrace();
        } catch (Exception e) {
            result = 30014;
            e.printStackTrace();
        }
        Logger.debug(IAPP_SDK_TAG, String.format("disconnectHandOff result:%s", result));
        return result;
    }

    @Override
    public boolean disconnectWiFiP2p() {
        logInfo("disconnectWiFiP2p HandOffAppManager.isInited:%s", HandOffAppManager.isInited());
        // Returns true only when HandOffAppManager is initialized and has a WiFi P2P control to
        // disconnect.
        if (HandOffAppManager.isInited()) {
            IDeviceControl deviceControl = HandOffAppManager.getInstance().getWiFip2pControl();
            if (deviceControl != null) {
                logInfo("disconnectWiFiP2p disconnectWiFiP2P()");
                deviceControl.disconnectWiFiP2P();
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public String getAppId() {
        return appId;
    }

    @Nullable
    @Override
    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    @Override
    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public int release() {
        int resultCode;
        try {
            // An empty appId means init never got that far, so nothing is torn down and 30001 is
            // returned. appId is never cleared, so each later release runs the full path again.
            if (TextUtils.isEmpty(appId)) {
                return 30001;
            }
            // These three run first because cancelRequestHandOff and disconnectHandOff need
            // serviceManager, which is nulled further down; their result codes are ignored.
            disconnectWiFiP2p();
            cancelRequestHandOff();
            disconnectHandOff();
            if (HandOffAppManager.isInited()) {
                HandOffAppManager.getInstance().release();
            }
            if (serviceManager != null) {
                // exitApp unregisters this appId. A RemoteException here yields 30005 and skips
                // the remaining steps, leaving serviceManager, builder and context set.
                int exitResult = serviceManager.exitApp(appId);
                logInfo(
                        "HandOffAppSdk IServiceManager.exitApp appId:%s exitResult:%s", appId,
                        exitResult);
                serviceManager = null;
            }
            initialized = false;
            builder = null;
            onlineCallback = null;
            if (context != null) {
                try {
                    // unbindService throws IllegalArgumentException when this connection is not
                    // currently bound, for example after dispatchLoginFailed has already unbound
                    // it, so that case is caught.
                    context.unbindService(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                context = null;
            }
            logInfo("HandOffAppSdk unbindService");
            resultCode = 0;
        } catch (RemoteException e) {
            resultCode = 30005;
            e.printStackTrace();
        } catch (Exception e) {
            resultCode = 30014;
            e.printStackTrace();
        }
        return resultCode;
    }

    @Override
    public List<HandoffDevice> getHandOffDeviceList() {
        // Stays an empty list when the service is unbound or when fetching or parsing throws.
        List<HandoffDevice> devices = new ArrayList<>();
        try {
            if (serviceManager != null) {
                String deviceListStr = serviceManager.getOnlineDeviceList();
                Type type = new TypeToken<List<HandoffDevice>>() {
                }.getType();
                // Gson returns null for a null or empty string, so callers can receive null; the
                // log below guards that case.
                devices = GsonUtil.gson.fromJson(deviceListStr, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logInfo("getHandOffDeviceList devices:%s", devices == null ? "null"
                : Arrays.toString(devices.toArray()));
        return devices;
    }

    @Override
    public void setRemoteDeviceOnlineStatusListener(
            @Nullable RemoteDeviceOnlineStatusListener statusListener) {
        // Before login and after release there is no onlineCallback, so the listener is parked for
        // initAppSdk to hand over. Passing null at that point clears any parked listener.
        if (onlineCallback != null) {
            onlineCallback.setRemoteDeviceListener(statusListener);
        } else {
            onlineStatusListener = statusListener;
            logInfo("HandOffAppSdk setRemoteDeviceOnOfflineListener ==> mHandOffSettingListener is "
                    + "null");
        }
    }

    @Override
    public void tryConnectWiFip2p() {
        // The outcome is reported to the builder's WiFip2pConnectListener, not returned: 30017
        // when HandOffAppManager is not initialized, 30015 when it has no WiFi P2P control.
        logError("tryConnectWiFip2p HandOffAppManager.isInited:%s", HandOffAppManager.isInited());
        if (HandOffAppManager.isInited()) {
            IDeviceControl deviceControl = HandOffAppManager.getInstance().getWiFip2pControl();
            logInfo("tryConnectWiFip2p dd:%s",
                    deviceControl == null
                            ? "null" : deviceControl.getConnectedDeviceId()
            );
            if (deviceControl != null) {
                logInfo("tryConnectWiFip2p sourcedd:%s targetdd:%s",
                        sourceDeviceId, deviceControl.getConnectedDeviceId());
                // Success or failure of the actual connect goes to wiFip2pCallback, the wrapper
                // built in init.
                deviceControl.tryConnectWiFip2p(wiFip2pCallback);
            } else {
                // The try also absorbs the NullPointerException from builder being null after
                // release.
                try {
                    logInfo("tryConnectWiFip2p; "
                            + "Call onWiFip2pConnectFailed(ERROR_P2P_NOT_AVAILABLE) success:%s"
                            + " because the BLE is not connected",
                            builder.getWiFip2pListener() != null);
                    if (builder.getWiFip2pListener() != null) {
                        builder.getWiFip2pListener().onWiFip2pConnectFailed(30015);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            logInfo("tryConnectWiFip2p failed. HandOffAppManager.isInited:%s",
                    HandOffAppManager.isInited());
            try {
                if (builder.getWiFip2pListener() != null) {
                    builder.getWiFip2pListener().onWiFip2pConnectFailed(30017);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    // ******************** Service init  *************************************

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        logInfo("HandOffAppSdk onServiceConnected name:%s service:%s", componentName, iBinder);
        // A null binder counts as a login failure with 30016. Otherwise the proxy is stored before
        // initAppSdk, which needs it for every registration call.
        if (iBinder == null) {
            dispatchLoginFailed(30016);
        } else {
            serviceManager = IServiceManager.Stub.asInterface(iBinder);
            initAppSdk();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        logInfo("HandOffAppSdk onServiceDisconnected name:%s", componentName);
        // dispatchServiceDisconnect must run before release, because release nulls builder and the
        // InitCallback could no longer be reached.
        initialized = false;
        serviceManager = null;
        dispatchServiceDisconnect();
        // serviceManager is already null, so the cancel and disconnect calls inside release return
        // 30010 and exitApp is skipped; release mainly unbinds and resets fields.
        release();
    }

    public final void bindHandOffService(Context context) {
        int resultCode;
        // The parameter is only null-checked; the bind itself uses the stored application context,
        // this.context.
        if (context != null) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(SERVICE_ACTION);
            serviceIntent.putExtra("appid", appId);
            // The handoff type travels both as the intent's MIME type and as the
            // handoff_agreement_type extra.
            serviceIntent.setType(String.valueOf(builder.getHandOffType()));
            serviceIntent.putExtra("handoff_support_dock", builder.isSupportDock());
            serviceIntent.putExtra("handoff_launch_type", builder.getLaunchType());
            serviceIntent.putExtra("handoff_agreement_type", builder.getHandOffType());
            serviceIntent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS_NAME));
            boolean isBindSuccess = this.context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
            logInfo("---->HandOffAppSdk IServiceManager bindSuccess appId:%s isBindSuccess:%s",
                    appId, isBindSuccess);
            // On success the result arrives through onServiceConnected. A false return gives 30000
            // and a null context gives 30002, both reported through dispatchLoginFailed.
            if (isBindSuccess) {
                // 等待 onServiceConnected 回调
                return;
            } else {
                resultCode = 30000;
            }
        } else {
            resultCode = 30002;
        }
        dispatchLoginFailed(resultCode);
    }

    public final void initAppSdk() {
        try {
            logError("onInitAppSdk----->");
            // An empty appId fails login with 30001 before any service call.
            if (TextUtils.isEmpty(appId)) {
                logInfo("HandOffAppSdk onInitAppSdk appId is empty");
                dispatchLoginFailed(30001);
            } else {
                // HandOffAppManager gets the same service proxy before the callbacks are
                // registered; tryConnectWiFip2p, disconnectWiFiP2p and release consult its
                // initialized state.
                HandOffAppManager.init(serviceManager);
                HandOffAppManager.getInstance().setAgreementType(builder.getHandOffType());
                HandOffAppManager.getInstance().addAppOnlineListener(appId, builder.getHandOffListener());
                serviceManager.setMsgCallback(appId, new ServiceMsgReceiverListener());
                serviceManager.setAppConnectedCallback(appId,
                        new AppConnectListener(context, builder.getServiceId(), wiFip2pCallback));
                onlineCallback = new OnlineStatusListener(context, builder.getServiceId());
                onlineCallback.setAppListener(builder.getHandOffListener());
                if (onlineStatusListener != null) {
                    onlineCallback.setRemoteDeviceListener(onlineStatusListener);
                    onlineStatusListener = null;
                }
                serviceManager.setOnlineCallback(appId, onlineCallback);
                HandoffApp handoffApp = buildHandoffApp(builder);
                String appInfo = GsonUtil.gson.toJson(handoffApp);
                // appInfo is the JSON of the HandoffApp built from package information and builder
                // settings. A non-negative result is wrapped in LoginInfo together with 1114, the
                // code that init also logs as VERSION_CODE.
                int result = serviceManager.initApp(this.appId, appInfo);
                logInfo("HandOffAppSdk IServiceManager.initApp appId:%s result:%s", this.appId,
                        result);
                // 注册登陆成功
                if (result >= 0) {
                    LoginInfo loginInfo = new LoginInfo(result, 1114);
                    initialized = true;
                    dispatchLoginSuccess(loginInfo);
                } else {
                    // dispatchLoginFailed unbinds and nulls serviceManager, so after a negative
                    // result the replay below is skipped and pendingHandOff stays set.
                    dispatchLoginFailed(30004);
                }
                // The deferred request from receiverHandOff is replayed at most once. Its result
                // is ignored, and it is sent only while the service is still bound.
                if (pendingHandOff && serviceManager != null) {
                    pendingHandOff = false;
                    serviceManager.requestAppHandoff(appId, targetDeviceId);
                }
            }
        } catch (RemoteException e) {
            // A RemoteException during registration reports 30004; any other exception reports
            // 30014.
            dispatchLoginFailed(30004);
            e.printStackTrace();
        } catch (Exception e) {
            dispatchLoginFailed(30014);
            e.printStackTrace();
        }
    }

    public final HandoffApp buildHandoffApp(IAppSdk.AppSdkBuilder builder) {
        int appVersionCode = AppSdkTools.getAppVersionCode(context);
        // System apps are sent as 0 and all other apps as 1 in the HandoffApp argument that
        // follows appId.
        boolean isNotSystemApp = !AppSdkTools.isSystemApp(context);
        String appName = AppSdkTools.getAppPackageName(context);
        return new HandoffApp(
                1114,
                appVersionCode,
                appId,
                isNotSystemApp ? 1 : 0,
                appName,
                builder.isSupportDock(),
                builder.getLaunchType());
    }

    /**
     * Static setter called from the anonymous success listener; it returns the ID it stored.
     */
    public static String setSourceDeviceId(HandOffAppSdk handOffAppSdk, String deviceId) {
        handOffAppSdk.sourceDeviceId = deviceId;
        return deviceId;
    }

    /**
     * Runs after init has returned. If release ran in between, context is null and
     * bindHandOffService reports 30002; with builder already cleared, no callback is delivered.
     */
    public final OnSuccessListener<String> deviceIdSuccessListener
            = new OnSuccessListener<String>() {
        @Override
        public void onSuccess(String deviceId) {
            logInfo("doGetLocalDeviceId onSuccess dd:%s", deviceId);
            setSourceDeviceId(HandOffAppSdk.this, deviceId);
            bindHandOffService(getContext(HandOffAppSdk.this));
        }
    };

    /**
     * {@link #fetchLocalDeviceId(Context)} 调用的 fail 回调
     */
    public final OnFailureListener deviceIdFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            // Any failure to read the local device ID ends startup with login failure 30004 before
            // any bind.
            logInfo("doGetLocalDeviceId onFailure e:%s", e.getMessage());
            dispatchLoginFailed(30004);
        }
    };


    /**
     * The lookup result goes to deviceIdSuccessListener or deviceIdFailureListener; nothing here
     * waits for it.
     */
    public final void fetchLocalDeviceId(Context context) {
        // 先获取本地dd，再进行service init
        ConnectBase.getConnectionClient(context).getDeviceId().addOnSuccessListener(deviceIdSuccessListener)
                .addOnFailureListener(deviceIdFailureListener);
    }

    // ******************** dispatch callback  *************************************
    public static Context getContext(HandOffAppSdk handOffAppSdk) {
        // Static accessor used by deviceIdSuccessListener; it returns null after release.
        return handOffAppSdk.context;
    }

    public final void dispatchLoginFailed(int failedCode) {
        // The SDK is marked uninitialized first, so isInit is already false when the callback
        // runs.
        initialized = false;
        // Unbinds only when both a service proxy and a context exist; failures raised before
        // onServiceConnected stores the proxy skip this step.
        if (serviceManager != null && context != null) {
            logInfo("dispatchOnLoginServiceFailed unbindService --->");
            context.unbindService(this);
            serviceManager = null;
        } else {
            logInfo("dispatchOnLoginServiceFailed unbindService failed;"
                            + " Context.isNull:%s IServiceManager.isNull:%s--->",
                    (context == null), (serviceManager == null));
        }
        // Exceptions from the app's callback are caught so they do not propagate into the SDK's
        // own flow.
        if (builder != null && builder.getInitCallback() != null) {
            try {
                logInfo("dispatchOnLoginServiceFailed failedCode:%s --->", failedCode);
                builder.getInitCallback().onLoginServiceFailed(failedCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void dispatchLoginSuccess(LoginInfo loginInfo) {
        // Does nothing when no InitCallback was set on the builder.
        if (builder != null && builder.getInitCallback() != null) {
            try {
                logInfo("dispatchOnLoginServiceSuccess loginInfo:%s --->", loginInfo);
                builder.getInitCallback().onLoginServiceSuccess(loginInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Send path for any message type. An unbound service or a failure is only logged and is never
     * reported to the caller.
     */
    public void sendmsg(int msgType, String msg, HandoffMsg handoffMsg) {
        try {
            if (serviceManager != null) {
                int sendResult = serviceManager.sendMsg(appId, msgType, msg, handoffMsg);
                logInfo("sendmsg msgType:%s msg:%s sendResult:%s", msgType, handoffMsg, sendResult);
            } else {
                logInfo("sendmsg failed； mIServiceManager is null. msgType:%s msg:%s",
                        msgType, handoffMsg);
            }
        } catch (Exception e) {
            AppLogger.debugThrowable(IAPP_SDK_TAG, "sendmsg exception", e);
        }
    }

    public final void dispatchServiceDisconnect() {
        // Reached from onServiceDisconnected before release clears builder.
        if (builder != null && builder.getInitCallback() != null) {
            try {
                logInfo("dispatchOnServiceDisconnect --->");
                builder.getInitCallback().onServiceDisconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On a local send failure, deviceId and rde are empty strings and sequence is the sequence number of
     * the failed request.
     */
    public void dispatchDockStatus(String deviceId, int sequence, int statusCode, String rde) {
        try {
            Logger.debug(IAPP_SDK_TAG, String.format(" dispatchDockStatus dock dd:%s sequence:%s statusCode:%s"
                            + " dockFeedback:%s --->", deviceId, sequence, statusCode, rde)
            );
            // Forwards to the DispatchCallbackWrapperImpl singleton; requestHandOff calls this
            // with status 30102 after a local send failure.
            DispatchCallbackWrapperImpl.getInstance().onDockStatusListener(deviceId, sequence, statusCode,
                    rde);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
