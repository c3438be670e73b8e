/*
 * Receives the service's online status callbacks for one app. A local-offline event is reported
 * through the shared dispatcher, and release() is then called on the SDK from a finally block.
 * Remote device status events are decoded from JSON with GsonUtil, fed to the HandOffAppManager
 * when it is initialised, and passed to the registered RemoteDeviceOnlineStatusListener. With no
 * such listener they are only logged. Remote app and dock on/offline callbacks have empty bodies.
 */
package com.vivo.handoff.appsdk.receiver;

import android.content.Context;
import android.os.RemoteException;

import com.vivo.handoff.IOnlineListener;
import com.vivo.handoff.appsdk.HandOffAppSdk;
import com.vivo.handoff.appsdk.device.io.HandOffAppManager;
import com.vivo.handoff.appsdk.listener.AppHandOffListener;
import com.vivo.handoff.appsdk.listener.RemoteDeviceOnlineStatusListener;
import com.vivo.handoff.appsdk.listener.wrapper.DispatchCallbackWrapperImpl;
import com.vivo.handoff.service.aidl.HandoffDevice;
import com.vivo.handoff.service.aidl.HandoffMsg;
import com.vivo.handoff.util.GsonUtil;

import app.log.Logger;

public class OnlineStatusListener extends IOnlineListener.Stub {

    public final String TAG = "HandOffSettingListener";
    public final Context context;
    public final String appId;
    /**
     * While null, onRemoteDeviceOnOffline skips the manager update as well as the callback, since
     * both sit inside the same null check.
     */
    public RemoteDeviceOnlineStatusListener remoteDeviceListener;
    public AppHandOffListener appListener;

    public OnlineStatusListener(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public void setAppListener(AppHandOffListener appListener){
        this.appListener = appListener;
    }

    @Override
    public void onLocalOffline(int reason, String reasonStr) throws RemoteException {
        log("HandOffSettingListener onLocalOffline reason:%s reasonStr:%s", reason, reasonStr);
        try {

            DispatchCallbackWrapperImpl.getInstance().onServiceDisconnectApp(reason, reasonStr);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            HandOffAppSdk.getInstance().release();
        }
    }

    @Override
    public void onRemoteAppOnOffline(String deviceId, String appId, int status, String msg, HandoffMsg handoffMsg) throws RemoteException {

    }

    @Override
    public void onRemoteDockOnOffline(String deviceId, int status, String msg, HandoffMsg handoffMsg) throws RemoteException {

    }

    public void setRemoteDeviceListener(RemoteDeviceOnlineStatusListener listener) {
        remoteDeviceListener = listener;
    }

    @Override
    public void onRemoteDeviceOnOffline(String deviceId, int status, String jsonStr, HandoffMsg handoffMsg) throws RemoteException {
        // Logs only whether jsonStr is null, not its content; the branches below log the decoded
        // devices.
        log("HandOffSettingListener onRemoteDeviceOnOffline dd=%s msgType=%s jsonStr=%s handoffMsg=%s", deviceId, status, jsonStr == null ? "is null" : "is not null", handoffMsg);
        try {
            if (remoteDeviceListener != null) {
                if (status == 1000) {    //设备上线
                    if (HandOffAppManager.isInited()) {
                        HandoffDevice device = GsonUtil.getHandoffDevice(jsonStr);
                        // The hand-off app id comes from the SDK instance, not from the event;
                        // this listener's appId is passed as the second id.
                        String usealeAppid = HandOffAppSdk.getInstance().getAppId();
                        HandOffAppManager.getInstance().onHandOffDeviceOnline(context, device, usealeAppid, appId);
                    }
                    remoteDeviceListener.onRemoteDeviceOnlineStatusChange(deviceId, true, GsonUtil.getHandoffDevice(jsonStr));
                    log("HandOffSettingListener onRemoteDeviceOnOffline jsonStr=%s", GsonUtil.getHandoffDevice(jsonStr));
                } else if (status == 1001) { //设备下线
                    if (HandOffAppManager.isInited()) {
                        HandoffDevice device = GsonUtil.getHandoffDevice(jsonStr);
                        HandOffAppManager.getInstance().onHandOffDeviceOffline(device);
                    }
                    remoteDeviceListener.onRemoteDeviceOnlineStatusChange(deviceId, false, GsonUtil.getHandoffDevice(jsonStr));
                    log("HandOffSettingListener onRemoteDeviceOnOffline jsonStr=%s", GsonUtil.getHandoffDevice(jsonStr));
                } else if (status == 1002) {
                    //在线设备列表变化
                    remoteDeviceListener.onRemoteDeviceOnlineListChange(GsonUtil.getHandoffDeviceList(jsonStr));
                    log("HandOffSettingListener onRemoteDeviceOnOffline jsonStr=%s", GsonUtil.getHandoffDeviceList(jsonStr));
                }

            } else {
                log("HandOffSettingListener onRemoteDeviceOnOffline  mRemoteDeviceOnOfflineListener is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void log(String format, Object... args) {
        Logger.error("HandOffSettingListener", String.format(format, args));
    }
}
