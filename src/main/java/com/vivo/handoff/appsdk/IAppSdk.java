/*
 * Declares the operations the app-facing handoff SDK exposes, plus the builder that configures
 * them before init. AppSdkBuilder only stores settings. HandOffAppSdk reads them in init, sends
 * the handoff type, launch type and dock flag to the service when binding and registering, and
 * routes service events to the listeners. HandOffAppSdk keeps a reference to this same builder, so
 * setters called after init still change what later calls read, such as the default launch type
 * for requestHandOff.
 */
package com.vivo.handoff.appsdk;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.handoff.appsdk.listener.AppHandOffListener;
import com.vivo.handoff.appsdk.listener.HandOffAppListener;
import com.vivo.handoff.appsdk.listener.InitCallback;
import com.vivo.handoff.appsdk.listener.RemoteDeviceOnlineStatusListener;
import com.vivo.handoff.appsdk.listener.WiFip2pConnectListener;
import com.vivo.handoff.connectbase.tools.DeviceTools;
import com.vivo.handoff.service.aidl.HandoffDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The four requestHandOff overloads differ only in whether a device ID and a launch type are
 * given; a launch type left out is taken from the builder.
 */
public interface IAppSdk {

    /**
     * 初始化SDK
     *
     * @param appSdkBuilder builder
     */
    boolean init(AppSdkBuilder appSdkBuilder);

    /**
     * 检查SDK是否已经初始化
     */
    boolean isInit();

    /**
     * 接收接力方传过来的信息
     *
     * @param intent 接力方传递过来的intent
     * @return 结果码
     */
    int receiverHandOff(Intent intent);

    /**
     * 获取接力方发送过来的参数
     *
     * @param intent 接力方传递过来的intent
     * @return 解析后的Map<String, String> 对象
     */
    Map<String, String> getRequestHandOffParams(Intent intent);

    /**
     * 发送接力请求
     *
     * @param pendingProcessClass 请求桌面快速链接小图标显示的进度条分类，范围是0-255
     * @param deviceId            接收方的唯一标识
     * @param requestParams       接力的参数
     * @return 发送结果
     */
    int requestHandOff(@IntRange(from = 0L,
            to = 255L)
                               int pendingProcessClass,
                       String deviceId, HashMap<String, String> requestParams);

    /**
     * 发送接力请求
     *
     * @param pendingProcessClass 请求桌面快速链接小图标显示的进度条分类，范围是0-255
     * @param deviceId            接收方的唯一标识
     * @param requestParams       接力的参数
     * @param launchType          启动类型，为1时表示支持快速链接
     * @return 发送结果
     */
    int requestHandOff(@IntRange(from = 0L,
            to = 255L)
                               int pendingProcessClass,
                       String deviceId,
                       HashMap<String, String> requestParams, int launchType);

    /**
     * 发送接力请求
     *
     * @param pendingProcessClass 请求桌面快速链接小图标显示的进度条分类，范围是0-255
     * @param requestParams       接力的参数
     * @return 发送结果
     */
    int requestHandOff(@IntRange(from = 0L,
            to = 255L)
                               int pendingProcessClass, HashMap<String, String> requestParams);

    /**
     * 发送接力请求
     *
     * @param pendingProcessClass 请求桌面快速链接小图标显示的进度条分类，范围是0-255
     * @param requestParams       接力的参数
     * @param launchType          启动类型，为1时表示支持快速链接
     * @return 发送结果
     */
    int requestHandOff(@IntRange(from = 0L,
            to = 255L)
                               int pendingProcessClass,
                       HashMap<String, String> requestParams, int launchType);

    /**
     * 取消接力请求
     *
     * @return 取消结果
     */
    int cancelRequestHandOff();

    /**
     * 断开接力链路
     *
     * @return 结果码
     */
    int disconnectHandOff();

    /**
     * 断开WiFiP2P链路
     *
     * @return true：已执行断开，false：没有可断开的WiFiP2P链路
     */
    boolean disconnectWiFiP2p();

    /**
     * 尝试WiFi-P2P链接
     */
    void tryConnectWiFip2p();

    /**
     * 获取App的ID
     *
     * @return App的ID
     */
    @Nullable
    String getAppId();

    /**
     * 获取本地设备的dd
     *
     * @return 当前设备的dd
     */
    @Nullable
    String getSourceDeviceId();

    /**
     * 获取本地设备类型
     *
     * @return 当前设备类型
     */
    int getDeviceType();

    /**
     * 在线设备信息
     *
     * @return List returnedHandoffDevice
     */
    List<HandoffDevice> getHandOffDeviceList();

    /**
     * 注册远端设备在线状态监听器
     *
     * @param statusListener statusListener
     */
    void setRemoteDeviceOnlineStatusListener(
            @Nullable RemoteDeviceOnlineStatusListener statusListener);

    /**
     * 释放SDK资源
     *
     * @return int
     */
    int release();

    /**
     * sdk的构建器
     */
    final class AppSdkBuilder {
        /**
         * HandOffAppSdk does not keep this context itself; init takes its application context
         * instead.
         */
        public final Context context;
        /**
         * Default 1. It is sent as the bind intent's type, as the handoff_agreement_type extra,
         * and as agreement_type in each dock request.
         */
        public int handOffType = 1;
        /**
         * Set only through setHandOffListener, which assigns initCallback at the same time.
         */
        public AppHandOffListener handOffListener;
        public InitCallback initCallback;
        /**
         * Defaults to true to match the default launch type 1. setLaunchType keeps the two in
         * step, but this field is public and can also be changed on its own.
         */
        public boolean supportDock = true;
        public int launchType = 1;
        /**
         * May be null; HandOffAppSdk checks for null before reporting WiFi P2P failures to it.
         */
        public WiFip2pConnectListener wiFip2pListener;

        /**
         * Null unless set; initAppSdk passes it to AppConnectListener and OnlineStatusListener.
         */
        public String serviceId;

        /**
         * Performs no null check itself; only newBuilder throws on a null context, and init
         * rejects one as well.
         */
        public AppSdkBuilder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * 创建一个sdk的builder
         *
         * @param aContext Context
         */
        public static AppSdkBuilder newBuilder(@NonNull Context aContext) {
            if (aContext == null) {
                throw new NullPointerException("context is null");
            }
            return new AppSdkBuilder(aContext);
        }

        public AppHandOffListener getHandOffListener() {
            return handOffListener;
        }

        /**
         * 获取实例的上下文
         */
        public Context getContext() {
            return context;
        }

        public int getDeviceType() {
            // Ignores builder state and reads DeviceTools on every call; init copies the value
            // once.
            return DeviceTools.getDeviceType();
        }

        public InitCallback getInitCallback() {
            return initCallback;
        }

        public String getServiceId() {
            return serviceId;
        }

        public WiFip2pConnectListener getWiFip2pListener() {
            return wiFip2pListener;
        }

        public int getHandOffType() {
            return handOffType;
        }

        public int getLaunchType() {
            return launchType;
        }

        @Deprecated
        public boolean isSupportDock() {
            // Still read when the service is bound and when HandoffApp is built.
            return supportDock;
        }

        /**
         * 初始化时需要设置接力监听器
         *
         * @param listener listener
         */
        public AppSdkBuilder setHandOffListener(HandOffAppListener listener) {
            this.handOffListener = listener;
            // The same object becomes both listeners, which compiles only because
            // HandOffAppListener can be assigned to both AppHandOffListener and InitCallback.
            this.initCallback = listener;
            return this;
        }

        /**
         * 设置启动类型
         */
        public AppSdkBuilder setLaunchType(int launchType) {
            // Example: setLaunchType(1) sets supportDock to true, while setLaunchType(0) or
            // setLaunchType(2) sets it to false.
            this.launchType = launchType;
            // 启动类型为1时支持快速链接
            this.supportDock = launchType == 1;
            return this;
        }

        /**
         * WiFi-P2P链接需要配置的监听器
         */
        public AppSdkBuilder setWiFip2pConnectListener(WiFip2pConnectListener wiFiP2pConnectListener) {
            this.wiFip2pListener = wiFiP2pConnectListener;
            return this;
        }

        /**
         * 设置服务ID
         */
        public AppSdkBuilder setServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        /**
         * 设置接力协议类型
         */
        public AppSdkBuilder setHandOffType(int type) {
            this.handOffType = type;
            return this;
        }
    }
}
