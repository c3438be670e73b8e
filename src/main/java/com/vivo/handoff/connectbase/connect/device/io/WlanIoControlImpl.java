/*
 * Connects WLAN payload traffic for one device and one service ID to registered listeners.
 * writeBytes packs the bytes into a Payload, stores the optional WriteCallBack under the payload
 * ID and sends the payload through the device control's connect client. Progress, completion,
 * failure and cancel updates then come back through onPayloadTransferUpdate, which finds the
 * callback by that same ID. Incoming byte payloads from the same device go through
 * onPayloadReceived to every ReadCallBack in readCallBacks. close empties both registries and
 * drops deviceControl, and after that writeBytes returns null.
 */
package com.vivo.handoff.connectbase.connect.device.io;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadTransferUpdate;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.wrapper.PayloadWrapper;
import com.vivo.handoff.connectbase.tools.ConnectBaseTools;
import com.vivo.handoff.connectbase.tools.HandOffPackageTools;

import app.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WlanIoControlImpl implements IWlanIoControl {

    /**
     * 操作的目标设备
     */
    public String targetDeviceId;
    /**
     * 服务ID
     */
    public String serviceId;

    /**
     * Supplies the target device ID and the connect client used for sending. close sets it to
     * null, and writeBytes checks for null to detect a closed instance.
     */
    public ConnectBaseDeviceControl deviceControl;
    /**
     * 写payload时候的回调集合
     */
    public final ConcurrentHashMap<Long, WriteCallBack> writeCallBacks = new ConcurrentHashMap<>();
    /**
     * 读payload时候的回调集合
     */
    public CopyOnWriteArrayList<ReadCallBack> readCallBacks = new CopyOnWriteArrayList<>();

    public WlanIoControlImpl(@NonNull ConnectBaseDeviceControl deviceControl, String serviceId) {
        this.deviceControl = deviceControl;
        this.serviceId = serviceId;
        // targetDeviceId is read once here. Every incoming-event filter and every send uses this
        // copy instead of asking deviceControl again.
        this.targetDeviceId = deviceControl.getConnectedDeviceId();
    }

    @Override
    public void addReadCallBack(@NonNull ReadCallBack readCallBack) {
        Logger.info("WLAN_IoControl", String.format("addReadCallBack readCallBack :%s " +
                " ConnectBleBaseIoControl:%s", readCallBack, this));
        // A callback that is already registered, judged by equals, is not added again, so one
        // payload never reaches the same listener twice.
        if (!readCallBacks.contains(readCallBack)) {
            log("addReadCallBack readCallBack :%s success ", readCallBack);
            readCallBacks.add(readCallBack);
        } else {
            log("addReadCallBack readCallBack :%s  failed", readCallBack);
        }
    }

    /**
     * 关闭IoControl
     */
    @Override
    public void close() throws IOException {
        log("close  dd:%s " +
                " ConnectBleBaseIoControl:%s " +
                " mReadCallBacks：%s ", targetDeviceId, this, readCallBacks);
        // Once the map is cleared, transfer updates that still arrive for earlier payloads find no
        // callback and are dropped.
        writeCallBacks.clear();
        readCallBacks.clear();
        // With deviceControl null, writeBytes sends nothing and returns null.
        deviceControl = null;
    }

    @Override
    public void onFileReceived(String dd, Payload payload, InputStream payloadInputStream) {

    }

    @Override
    public void onPayloadReceived(String dd, Payload payload) {
        log("onPayloadReceived dd:%s payloadType:%s WiFiIoControl:%s", dd, payload.getType(), this);
        // Payloads from any device other than targetDeviceId are ignored. TextUtils.equals treats
        // two nulls as equal, so a null target still matches a null dd.
        if(!TextUtils.equals(targetDeviceId, dd)) {
            log("onPayloadReceived payload is not this device; targetDd:%s dd:%s", targetDeviceId, dd);
            return;
        }
        // Only byte payloads (case 1) are dispatched. Every other type falls to default and is
        // dropped.
        switch (payload.getType()) {
            case 1:
                //字节数据
                String appId = ConnectBaseTools.getAppIdFromPayLoad(payload);
                long payloadId = payload.getId();
                byte[] bs = payload.asBytes();
                // A hash of the bytes is logged instead of their content, and a null array logs as
                // "null".
                log("onReadBytes dd:%s appId:%s payloadId:%s bs.hashCode:%s",
                        dd, appId, payloadId, bs == null ? "null" : Arrays.hashCode(bs));
                // The CopyOnWriteArrayList is iterated over a snapshot, so callbacks added or
                // removed during dispatch do not affect this loop. Each callback runs in its own
                // try, so one throwing listener does not stop the rest.
                for(ReadCallBack readCallBack : readCallBacks) {
                    if(readCallBack != null) {
                        try {
                            readCallBack.onReadBytes(bs, dd, appId, payloadId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPayloadTransferUpdate(String dd, PayloadTransferUpdate payloadTransferUpdate) {
        log("onPayloadTransferUpdate dd：%s payloadId:%s status:%s ConnectBleBaseIoControl: %s",
                dd,
                payloadTransferUpdate == null ? "null" : payloadTransferUpdate.getPayloadId(),
                payloadTransferUpdate == null ? "null" : payloadTransferUpdate.getStatus(),
                this);
        // Null updates and updates for other devices return here before any status is read.
        if(payloadTransferUpdate == null || !TextUtils.equals(targetDeviceId, dd)) {
            return;
        }
        WriteCallBack writeCallBack;
        long payloadId;
        long total;
        long transferred;
        switch (payloadTransferUpdate.getStatus()) {
            // Completion removes the map entry before notifying, so any later update for the same
            // payload ID finds no callback.
            case 0:
                //写入完成
                payloadId = payloadTransferUpdate.getPayloadId();
                writeCallBack = writeCallBacks.get(payloadId);
                writeCallBacks.remove(payloadId);
                if(writeCallBack != null) {
                    try {
                        writeCallBack.onWriteComplete(dd, payloadId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Progress looks up the callback without removing it, because more progress and a
            // final status are still expected for this payload. Total and transferred byte counts
            // are passed on unchanged.
            case 301:
                //写入中
                payloadId = payloadTransferUpdate.getPayloadId();
                writeCallBack = writeCallBacks.get(payloadId);
                total = payloadTransferUpdate.getTotalBytes();
                transferred = payloadTransferUpdate.getBytesTransferred();
                if(writeCallBack != null) {
                    try {
                        writeCallBack.onWriting(dd, payloadId, total, transferred);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Failure, like completion and cancel, removes the entry, so the map does not keep
            // callbacks for transfers that have finished.
            case 302:
                //写入失败
                payloadId = payloadTransferUpdate.getPayloadId();
                writeCallBack = writeCallBacks.get(payloadId);
                writeCallBacks.remove(payloadId);
                if(writeCallBack != null) {
                    try {
                        writeCallBack.onWriteFailed(dd, payloadId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 303:
                //写入取消
                payloadId = payloadTransferUpdate.getPayloadId();
                writeCallBack = writeCallBacks.get(payloadId);
                writeCallBacks.remove(payloadId);
                if(writeCallBack != null) {
                    try {
                        writeCallBack.onWriteCancel(dd, payloadId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param bs       被写的数据
     * @param callBack 写成功、失败、进度回调
     */
    @Override
    @Nullable
    public PayloadWrapper writeBytes(@NonNull final byte[] bs, final String appId, @Nullable final WriteCallBack callBack) {
        log("writeBytes bs.hashCode:%s serviceId%s dd:%s " +
                        "ConnectBleBaseIoControl:%s",
                bs == null ? "null" : Arrays.hashCode(bs), serviceId,
                targetDeviceId, this);
        // A null deviceControl means close has already run. In that case nothing is sent and null
        // is returned.
        if(deviceControl != null) {
            // The payload is built before sending so its ID exists in advance. That ID is the key
            // that onPayloadTransferUpdate uses to find the callback.
            final Payload payload = HandOffPackageTools.packageAppSendBytes(targetDeviceId,
                    appId, bs, -1, "");
            if(callBack != null) {
                // The callback is registered before sendPayload, so an update that arrives quickly
                // for this payload ID can already find it.
                writeCallBacks.put(payload.getId(), callBack);
            }
            // The caller's callback hears about a failure in one of two ways: later, through the
            // task's failure listener, or right away in the catch below if sendPayload or listener
            // registration throws.
            try {
                deviceControl.getConnectClient().sendPayload(targetDeviceId, serviceId, payload, -1)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                log("writeBytes.hashCode:%s dd：%s " +
                                                "payloadId:%s success",
                                        bs == null ? "null" : Arrays.hashCode(bs),
                                        targetDeviceId, payload.getId());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                log("writeBytes.hashCode:%s dd：%s " +
                                                "payloadId:%s e:%s, failure",
                                        bs == null ? "null" : Arrays.hashCode(bs),
                                        targetDeviceId, payload.getId(), e.getMessage());
                                notifyWriteFailed(targetDeviceId, payload.getId(), callBack);
                            }
                        });
            } catch (Exception e) {
                log("writeBytes: Exception %s", e);
                notifyWriteFailed(targetDeviceId, payload.getId(), callBack);
            }
            // A wrapper is returned even when the send failed. It bundles the payload with the
            // client, target device and service ID it was sent through.
            return new PayloadWrapper(payload, deviceControl.getConnectClient(),
                    targetDeviceId, serviceId);
        }
        return null;
    }

    /**
     * 输出格式化日志
     */
    public static void log(String format, Object... args) {
        // Every message from this class goes through here with one shared tag. The text is built
        // with String.format before it reaches Logger.debug.
        Logger.debug("WLAN_IoControl", String.format(format, args));
    }

    /**
     * 写入数据失败
     */
    public void notifyWriteFailed(String dd, long payloadId, WriteCallBack callBack) {
        // A null callback means the caller asked for no write notifications. An exception from the
        // callback is caught, so the send path that called this method carries on.
        if(callBack != null) {
            try {
                callBack.onWriteFailed(dd, payloadId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
