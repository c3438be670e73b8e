/*
 * Writes bytes to the one device the device control was connected to when this object was built.
 * It turns the connect client's payload updates for that device into write callbacks, looked up by
 * payload id, or into read failures when no write callback is registered. writeBytes registers its
 * callback before sending, so an update that comes back quickly still finds it; the final status
 * or a send failure removes it. close() clears both callback sets and drops the device control,
 * after which updates may still arrive but find no callbacks.
 */
package com.vivo.handoff.connectbase.connect.device.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadCallback;
import com.vivo.connect.transfer.PayloadTransferUpdate;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.wrapper.PayloadWrapper;
import com.vivo.handoff.connectbase.tools.HandOffPackageTools;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.log.Logger;

/**
 * The BLE twin of WlanIoControlImpl: writes bytes to the one target device over BLE (data amount
 * 0), reports each write's outcome to the callback kept under its payload id, and tells the read
 * callbacks of an incoming transfer that failed. close() ends it: later writes return null.
 */
public final class ConnectBleBaseIoControl implements IBleIoControl, PayloadCallback {
    /**
     * Fixed at construction from the device control, and it must be non-null because
     * onPayloadTransferUpdate calls equals on it. Updates from any other device are ignored.
     */
    public final String targetDeviceId;
    public final String serviceId;
    /**
     * Not final: close() sets it to null, and writeBytes checks for that.
     */
    public ConnectBaseDeviceControl deviceControl;
    /**
     * Keyed by payload id. An entry lives from writeBytes until a final status or a send failure
     * removes it.
     */
    public final ConcurrentHashMap<Long, BleWriteCallBack> writeCallBacks = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so onPayloadTransferUpdate can loop over it while callbacks are being added.
     */
    public final CopyOnWriteArrayList<BleReadCallBack> readCallBacks = new CopyOnWriteArrayList<>();

    public ConnectBleBaseIoControl(@NonNull ConnectBaseDeviceControl deviceControl, String serviceId) {
        this.deviceControl = deviceControl;
        this.serviceId = serviceId;
        this.targetDeviceId = deviceControl.getConnectedDeviceId();
    }

    public static void log(String format, Object... args) {
        Logger.debug("Ble_IoControl", String.format(format, args));
    }

    @Override
    public void addReadCallBack(@NonNull BleReadCallBack bleReadCallBack) {
        readCallBacks.addIfAbsent(bleReadCallBack);
    }

    @Nullable
    @Override
    public PayloadWrapper writeBytes(@NonNull byte[] bytes, String sessionId, @Nullable BleWriteCallBack bleWriteCallBack) {
        if (deviceControl == null) {
            return null;
        }
        // The 0 and the null are passed on as they are; 0 is the data amount the class description
        // names.
        Payload payload = HandOffPackageTools.packageAppSendBytes(targetDeviceId, sessionId, bytes, 0, null);
        if (bleWriteCallBack != null) {
            writeCallBacks.put(payload.getId(), bleWriteCallBack);
        }
        // Only failure is listened for here; success and progress arrive through
        // onPayloadTransferUpdate.
        deviceControl.getConnectClient().sendPayload(targetDeviceId, serviceId, payload, 0)
                .addOnFailureListener(e -> {
                    log("writeBytes dd:%s payloadId:%s failed; e:%s", targetDeviceId, payload.getId(), e.getMessage());
                    // The callback is removed before it is called, so if a failure is reported
                    // both here and by a FAILURE update, onWriteFailed runs only once, for
                    // whichever comes first.
                    BleWriteCallBack callBack = writeCallBacks.remove(payload.getId());
                    if (callBack != null) {
                        callBack.onWriteFailed();
                    }
                });
        // Returned at once, before the send's outcome is known.
        return new PayloadWrapper(payload, deviceControl.getConnectClient(), targetDeviceId, serviceId);
    }

    @Override
    public void onPayloadReceived(String dd, Payload payload) {
        // Received payloads are only logged; incoming bytes do not reach the read callbacks from
        // here.
        log("onPayloadReceived dd:%s payloadId:%s", dd, payload.getId());
    }

    @Override
    public void onPayloadTransferUpdate(String dd, PayloadTransferUpdate update) {
        if (update == null || !targetDeviceId.equals(dd)) {
            return;
        }
        long payloadId = update.getPayloadId();
        // Progress keeps the write's callback; the final statuses remove it.
        BleWriteCallBack callBack = update.getStatus() == PayloadTransferUpdate.IN_PROGRESS
                ? writeCallBacks.get(payloadId) : writeCallBacks.remove(payloadId);
        // Any FAILURE without a registered write callback is reported to every read callback with
        // no details. That includes an incoming transfer and a write made without a callback.
        if (callBack == null) {
            if (update.getStatus() == PayloadTransferUpdate.FAILURE) {
                for (BleReadCallBack readCallBack : readCallBacks) {
                    readCallBack.onReadFailure();
                }
            }
            return;
        }
        // Statuses outside these four end here with the callback already removed, so nothing more
        // is reported for that payload.
        switch (update.getStatus()) {
            case PayloadTransferUpdate.SUCCESS:
                callBack.onWriteComplete();
                break;
            case PayloadTransferUpdate.IN_PROGRESS:
                callBack.onWriting();
                break;
            case PayloadTransferUpdate.FAILURE:
                callBack.onWriteFailed();
                break;
            case PayloadTransferUpdate.CANCELED:
                callBack.onWriteCancel();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFileReceived(String dd, Payload payload, InputStream inputStream) {
        // Received files are only logged.
        log("onFileReceived dd:%s payloadId:%s", dd, payload.getId());
    }

    /**
     * Writes already sent get no further callbacks, because their entries are gone.
     */
    public void close() {
        writeCallBacks.clear();
        readCallBacks.clear();
        deviceControl = null;
    }

    @Override
    public String toString() {
        return "ConnectBleBaseIoControl{" +
                "mTargetdd='" + targetDeviceId + '\'' +
                ", mServiceId='" + serviceId + '\'' +
                '}';
    }
}
