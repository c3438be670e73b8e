/*
 * Sends and receives small messages for one app id through the hand-off service, for a single
 * connected device. Outgoing strings, HandoffMsg objects and byte arrays go through the
 * IServiceManager. Each send returns a SendResult carrying the device id, the app id, and either
 * the service's result code or a local error code. Incoming messages arrive through onReadMessage2
 * and are handed to the process-wide DispatchCallbackWrapperImpl singleton according to their
 * payload. A device must be set through setConnectedDevice before a send can reach the service;
 * release() and disconnectDevice() clear it, after which sends answer 30007.
 */
package com.vivo.handoff.appsdk.control;

import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vivo.handoff.IServiceManager;
import com.vivo.handoff.appsdk.entity.ReadResult;
import com.vivo.handoff.appsdk.entity.SendResult;
import com.vivo.handoff.appsdk.listener.SmallDataReadCallback;
import com.vivo.handoff.appsdk.listener.wrapper.DispatchCallbackWrapperImpl;
import com.vivo.handoff.service.aidl.HandoffDevice;
import com.vivo.handoff.service.aidl.HandoffMsg;

import java.util.Arrays;

import app.log.Logger;

public class SmallDataIoControl extends AppDataControl {
    public static final String TAG = "SmallDataIoControlImpl";
    public final String appId;
    /**
     * Also pushed into the shared dispatcher by setReadListener; release() clears only this field,
     * not the dispatcher's copy.
     */
    public SmallDataReadCallback mReadListener;
    public final IServiceManager mIServiceManager;
    /**
     * Null until setConnectedDevice is called, and again after release() or disconnectDevice();
     * every send path checks it and answers 30007 when it is absent.
     */
    public HandoffDevice mConnectedDevice;

    public SmallDataIoControl(@NonNull String appId, @NonNull IServiceManager mIServiceManager) {
        this.appId = appId;
        this.mIServiceManager = mIServiceManager;
    }

    @Override
    public void setConnectedDevice(HandoffDevice connectedDevice) {
        this.mConnectedDevice = connectedDevice;
    }

    public HandoffDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    @Override
    public void setReadListener(SmallDataReadCallback readListener) {
        this.mReadListener = readListener;
        // Reads are dispatched through the singleton, not through this field, so this registration
        // is what makes the callback receive messages.
        DispatchCallbackWrapperImpl.getInstance().setReadCallback(mReadListener);
    }

    @Override
    public void release() {
        this.mReadListener = null;
        this.mConnectedDevice = null;
    }

    @Override
    public SendResult sendString(String message) {
        // Plain strings go out as message type 200, the same type onReadMessage2 accepts on the
        // receiving side.
        return sendStringWithType(200, message);
    }

    @Override
    public SendResult sendBytes(byte[] bs) {
        // Bytes are sent without a message type or device id; see sendBytesInternal.
        return sendBytesInternal(bs);
    }

    @Override
    public SendResult sendHandOffMessage(HandoffMsg handoffMsg) {
        return sendMsgWithType(200, handoffMsg);
    }

    @Override
    public void disconnectDevice() {
        this.mConnectedDevice = null;
    }

    /**
     * Answers 30007 when no device is connected (with device id "") or the app id or device id is
     * empty. Answers 30006 when the service throws RemoteException, and otherwise the code that
     * sendSingleMsg returns. For example, with no device set the result is ("", appId, 30007) and
     * the service is never called.
     */
    public SendResult sendStringWithType(final int msgType, final String message) {
        SendResult sendResult = null;
        final HandoffDevice connectedDevice = mConnectedDevice;
        if (connectedDevice != null) {
            final String mConnectedDd = connectedDevice.deviceId;
            sendResult = new SendResult(mConnectedDd, appId);
            try {
                // Uses a single snapshot of the field, since release() or disconnectDevice() may
                // clear it concurrently.
                if (connectedDevice == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(connectedDevice.deviceId)) {
                    sendResult.setSendResult(30007);
                } else {
                    // The string fills the message argument and the HandoffMsg argument is null;
                    // sendMsgWithType does the reverse.
                    final int errorCode = mIServiceManager.sendSingleMsg(appId, connectedDevice.deviceId, msgType, message, null);
                    log("SmallDataIoControlImpl sendSingleMsg appId:%s dd:%s msgType:%s msg:%s resultCode:%s", appId, connectedDevice.deviceId, msgType, message, errorCode);
                    sendResult.setSendResult(errorCode);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                sendResult.setSendResult(30006);
            }
        } else {
            log("SmallDataIoControlImpl sendString mConnectedDevice = null");
            sendResult = new SendResult("", appId);
            sendResult.setSendResult(30007);
        }
        return sendResult;
    }

    /**
     * Uses the same checks and codes as sendStringWithType, but also maps any other exception to
     * 30014. The result is logged on every path, including failures.
     */
    public SendResult sendMsgWithType(final int msgType, HandoffMsg msg) {
        SendResult sendResult = null;
        // An empty device id is used when nothing is connected, so the SendResult exists before
        // the checks and every path can fill it in.
        final String mConnectedDd = mConnectedDevice != null ? mConnectedDevice.deviceId : "";
        sendResult = new SendResult(mConnectedDd, appId);
        try {
            if (mConnectedDevice == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(mConnectedDevice.deviceId)) {
                sendResult.setSendResult(30007);
            } else {
                final int errorCode = mIServiceManager.sendSingleMsg(appId, mConnectedDevice.deviceId, msgType, null, msg);
                sendResult.setSendResult(errorCode);
            }
        } catch (RemoteException e) {
            sendResult.setSendResult(30006);
            e.printStackTrace();
        } catch (Exception e) {
            sendResult.setSendResult(30014);
            e.printStackTrace();
        }
        log("SmallDataIoControlImpl sendHandOffMessage msgType:%s msg:%s sendResult:%s--->", msgType, msg, sendResult);
        return sendResult;
    }


    @Override
    public void onReadMessage2(String appId, String deviceId, int msgType, String msg, HandoffMsg handoffMsg, byte[] bytes) {
        log("IOCONTRL SmallDataIoControlImpl onReadMessage appId:%s dd:%s msgType:%s msg:%s handoffMsg:%s bs.hashCode:%s", appId, deviceId, msgType, msg, handoffMsg, (bytes == null ? "null" : Arrays.hashCode(bytes)));
        // Comparing from this.appId, which the constructor requires to be non-null, makes a null
        // incoming appId a plain mismatch.
        if (this.appId.equals(appId) && msgType == 200) {
            ReadResult readResult = new ReadResult(deviceId, appId, 0);
            if (!TextUtils.isEmpty(msg)) {
                dispatchReadMessage(readResult, msg);
            } else if (handoffMsg != null) {
                dispatchReadHandoffMsg(readResult, handoffMsg);
            } else if (bytes != null) {
                dispatchReadBytes(readResult, bytes);
            }
        }
    }

    public final void dispatchReadHandoffMsg(ReadResult readResult, HandoffMsg handoffMsg) {
        DispatchCallbackWrapperImpl.getInstance().onReadHandoffMsg(readResult, handoffMsg);
    }

    public final void dispatchReadMessage(ReadResult readResult, String msg) {
        DispatchCallbackWrapperImpl.getInstance().onReadMessage(readResult, msg);
    }

    public final void dispatchReadBytes(ReadResult readResult, byte[] bytes) {
        DispatchCallbackWrapperImpl.getInstance().onReadBytes(readResult, bytes);
    }

    /**
     * Formats eagerly and logs at error level, so every call pays the formatting cost.
     */
    public final void log(String format, Object... args) {
        Logger.error(TAG, String.format(format, args));
    }

    /**
     * 发送字节数组
     */
    public final SendResult sendBytesInternal(final byte[] bs) {
        SendResult sendResult = null;
        final HandoffDevice connectedDevice = mConnectedDevice;
        if (connectedDevice != null) {
            final String mConnectedDd = connectedDevice.deviceId;
            sendResult = new SendResult(mConnectedDd, appId);
            try {
                if (connectedDevice == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(connectedDevice.deviceId)) {
                    sendResult.setSendResult(30007);
                } else {
                    final int errorCode = mIServiceManager.sendBytes(appId, bs);
                    log("SmallDataIoControlImpl sendBytes appId:%s bs.hashCode:%s resultCode:%s", appId, (bs == null ? "null" : Arrays.hashCode(bs)), errorCode);
                    sendResult.setSendResult(errorCode);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                sendResult.setSendResult(30006);
            }
        } else {
            log("sendBytes mConnectedDevice = null");
            sendResult = new SendResult("", appId);
            sendResult.setSendResult(30007);
        }
        return sendResult;
    }
}
