/*
 * Receives messages and byte arrays pushed by the hand-off service and routes them by message
 * type. Type 202 with a HandoffMsg goes to a MsgHandler chosen by the HandoffMsg's own type. Type
 * 200 and all byte arrays go to the SmallDataIoControl registered for the sending device. Type 205
 * with a HandoffMsg becomes a dock status code passed to the SDK, and other types are only logged.
 * Each dispatch path catches its own exceptions.
 */
package com.vivo.handoff.appsdk.receiver;

import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vivo.handoff.IMsgRecvListener;
import com.vivo.handoff.appsdk.HandOffAppSdk;
import com.vivo.handoff.appsdk.handler.MsgHandler;
import com.vivo.handoff.appsdk.control.SmallDataIoControl;
import com.vivo.handoff.appsdk.device.io.HandOffAppManager;
import com.vivo.handoff.appsdk.device.io.IDataIoControl;
import com.vivo.handoff.appsdk.entity.ReadResult;
import com.vivo.handoff.appsdk.tools.ClassTools;
import com.vivo.handoff.service.aidl.HandoffMsg;
import com.vivo.handoff.util.GsonUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.errlog.AppLogger;
import app.log.Logger;

public class ServiceMsgReceiverListener extends IMsgRecvListener.Stub {
    public final String TAG = "ServiceMsgReceiverListener";

    public static final String CODE_200 = "200";
    public static final String CODE_605 = "605";

    /**
     * Filled once from the constructor; a second handler reporting the same type replaces the
     * first.
     */
    public final Map<Integer, MsgHandler<?>> handlerMap = new ConcurrentHashMap<>();

    public ServiceMsgReceiverListener(){
        this.registerHandlers();
    }

    /**
     * Creates each listed handler class through its no-argument constructor and stores it under
     * its message type. A class that fails to instantiate is skipped after printing the error.
     */
    public final void registerHandlers() {
        final List<Class<? extends MsgHandler>> handlerClassList = new ArrayList<>();      //初始化 命令注册
        for (Class<? extends MsgHandler> handlerClass : handlerClassList) {
            try {
                MsgHandler msgHandler = handlerClass.newInstance();
                handlerMap.put(msgHandler.getMsgType(), msgHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The outer msgType only gates entry; the handler is chosen by handoffMsg.type, and unknown
     * types are dropped silently. Gson decodes msgStr into the Type that ClassTools.getInterfaceT
     * returns for the handler. An empty msgStr gives the handler a null payload. The msg argument
     * is not used.
     */
    public final void dispatchTypedMessage(String appId, String deviceId, final int msgType, final String msg, HandoffMsg handoffMsg){
        if (msgType == 202 && handoffMsg != null) {    // 202 手机app 和手机app 互相发送消息
            try {
                int translationType = handoffMsg.type;
                final MsgHandler msgHandler = handlerMap.get(translationType);
                if (msgHandler != null) {
                    Type type = ClassTools.getInterfaceT(msgHandler, 0);
                    ReadResult readResult = new ReadResult(deviceId,appId,0);
                    String strData = handoffMsg.msgStr;
                    if (!TextUtils.isEmpty(strData)) {
                        msgHandler.handle(readResult, GsonUtil.gson.fromJson(strData, type), handoffMsg);
                    } else {
                        msgHandler.handle(readResult, null, handoffMsg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMsgReceive(String appId, String deviceId, int msgType, String msg,HandoffMsg handoffMsg) throws RemoteException {
        log("IOCONTRL HandOffAppSdk onMsgReceive appId:%s dd:%s msgType:%s msg:%s handoffMsg:%s",appId,deviceId,msgType,msg,handoffMsg);
        if (msgType == 202 && handoffMsg!=null) {    // 202 手机app 和手机app 互相发送消息
            dispatchTypedMessage(appId,deviceId,msgType,msg,handoffMsg);
        } else if(msgType == 200){    //app 和小屏app 互传通道的消息
            dispatchToIoControl(appId,deviceId,msgType,msg,handoffMsg,null);
        } else if(msgType == 205 && handoffMsg!=null) {    //205 Dock 状态消息
            dispatchDockMessage(appId,deviceId,msgType,msg,handoffMsg);
        }
    }

    /**
     * Derives an error code from the "code" field of the JSON in msgStr. "200" gives 30100, "605"
     * gives 30106, and anything else stays at 30107. For example, msgStr {"code":"605"} sends
     * 30106, the HandoffMsg type and the raw string to dispatchDockStatus. Nothing happens while
     * the manager is not initialised.
     */
    public final void dispatchDockMessage(String appId, String deviceId, final int msgType, final String msg, HandoffMsg handoffMsg) {
        if (msgType == 205 &&  HandOffAppManager.isInited()) {
            if(handoffMsg == null){
                return;
            }
            try {
                int errCode = 30107;
                int type = handoffMsg.type;
                String strData = handoffMsg.msgStr;
                String code = null;
                try {
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(strData);
                    JsonObject jsonObject = element.getAsJsonObject();
                    code = jsonObject.get("code").getAsString();
                } catch (Exception e) {
                    AppLogger.debugThrowable("ServiceMsgReceiverListener", "onDockStatusListener exception:", e);
                }
                if (!TextUtils.isEmpty(code)) {
                    switch (code) {
                        case CODE_200://接口调用成功
                            errCode = 30100;
                            break;
                        case CODE_605://Dock 宿主没有支持
                            errCode = 30106;
                            break;
                        default:
                            errCode = 30107;
                            break;
                    }
                }

                ((HandOffAppSdk)HandOffAppSdk.getInstance()).dispatchDockStatus(deviceId, type, errCode, strData);
            } catch (Exception e) {
                AppLogger.debugThrowable("ServiceMsgReceiverListener", "onDockFeedbackMsg exception:", e);
            }
        }
    }

    @Override
    public void onBytesReceive(String appId, String deviceId, byte[] msgBytes) throws RemoteException {
        log("IOCONTRL HandOffAppSdk onBytesReceive appId:%s dd:%s msgBytes:%s",appId,deviceId,msgBytes==null?"null":msgBytes.length);
        dispatchToIoControl(appId,deviceId,200,null,null,msgBytes);
    }

    /**
     * Looks up the I/O control by device id only; the app id is checked later inside
     * onReadMessage2. Controls that are not a SmallDataIoControl receive nothing.
     */
    public final void dispatchToIoControl(String appId, String deviceId, final int msgType, final String msg, HandoffMsg handoffMsg,final byte[] msgBytes) {
        if (msgType == 200 && HandOffAppManager.isInited()) {
            try {
                IDataIoControl iDataIoControl = HandOffAppManager.getInstance().getHandOffAppIoControlByDeviceId(deviceId);
                if(iDataIoControl != null && iDataIoControl instanceof SmallDataIoControl){
                    ((SmallDataIoControl)iDataIoControl).onReadMessage2(appId,deviceId,msgType,msg,handoffMsg,msgBytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void log(String format, Object... args) {
        Logger.error("ServiceMsgReceiverListener", String.format(format, args));
    }
}
