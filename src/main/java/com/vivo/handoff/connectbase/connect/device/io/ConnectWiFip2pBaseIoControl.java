/*
 * Sends bytes, files and streams to one connected peer for one service, and turns the transport's
 * callbacks into read and write events for listeners. Each write packages the data with
 * HandOffPackageTools and sends it through the device control's connect client. Before sending, it
 * stores the caller's write callback in writeCallBacks under the new payload id. Incoming payloads
 * and transfer updates are then fanned out to the registered read callbacks or, for outgoing
 * payloads, to the single write callback stored under that payload id. Complete, failure and
 * cancel events remove that stored callback, while progress events leave it in place. close
 * empties both registries and detaches the device control, after which every write method returns
 * null.
 */
package com.vivo.handoff.connectbase.connect.device.io;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.connect.transfer.Payload;
import com.vivo.connect.transfer.PayloadCallback;
import com.vivo.connect.transfer.PayloadTransferUpdate;
import com.vivo.handoff.connectbase.connect.device.ConnectBaseDeviceControl;
import com.vivo.handoff.connectbase.connect.device.ble.entity.ConnectBaseDataPackage;
import com.vivo.handoff.connectbase.connect.device.entity.PayloadTransferUpdateWrapper;
import com.vivo.handoff.connectbase.connect.device.wrapper.PayloadWrapper;
import com.vivo.handoff.connectbase.tools.ConnectBaseTools;
import com.vivo.handoff.connectbase.tools.HandOffPackageTools;
import app.log.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PayloadCallback so that the object that sends payloads also receives their transfer
 * updates; writeCallBacks links the two sides by payload id.
 */
public class ConnectWiFip2pBaseIoControl implements PayloadCallback, IWiFip2pIoControl, Closeable {
    private static final String LOG_TAG = "WiFip2p_IoControl";

    /**
     * Read once at construction. Incoming bytes and transfer updates are compared with it, so a
     * later change of the connected device is not seen by this instance.
     */
    public final String targetDeviceId;
    /**
     * Set to null by close. Each write method checks it first and returns null once it is null.
     */
    public ConnectBaseDeviceControl deviceControl;
    /**
     * Passed to sendPayload and to every PayloadWrapper this class returns.
     */
    public final String serviceId;
    //写入回调, 以payloadId为键
    public final ConcurrentHashMap<Long, WriteCallBack> writeCallBacks = new ConcurrentHashMap<>();
    //读取回调
    public final ArrayList<ReadCallBack> readCallBacks = new ArrayList<>();

    /**
     * deviceControl must be non-null here, because getConnectedDeviceId is called on it directly
     * before any null check.
     */
    public ConnectWiFip2pBaseIoControl(ConnectBaseDeviceControl deviceControl, String serviceId) {
        this.deviceControl = deviceControl;
        this.serviceId = serviceId;
        targetDeviceId = deviceControl.getConnectedDeviceId();
    }

    @Override
    public void addReadCallBack(@NonNull ReadCallBack readCallBack) {
        // Duplicates are found with equals, so a listener added twice is still notified once.
        // Dispatch walks a copy of this list, so adding from inside a read callback only affects
        // later dispatches.
        synchronized (readCallBacks) {
            if (!readCallBacks.contains(readCallBack)) {
                logMessage("addReadCallBack success; readCallBack:%s WiFiIoControl:%s", readCallBack, this);
                readCallBacks.add(readCallBack);
            } else {
                logMessage("addReadCallBack failed; readCallBack:%s WiFiIoControl:%s", readCallBack, this);
            }
        }
    }

    /**
     * Registers the callback under the new payload's id before sending, so a transfer update that
     * arrives during the send can already find it. It returns a wrapper over the payload even when
     * sending threw; in that case the failure has already gone to the callback.
     */
    @Override
    @Nullable
    public PayloadWrapper writeBytes(@NonNull byte[] bytes, @Nullable String extraJson, String sessionId,
            @Nullable WriteCallBack writeCallBack) {
        logMessage("writeBytes bs.hashCode:%s serviceId:%s dd:%s ConnectWiFip2pBaseIoControl:%s",
                bytes == null ? "null" : Arrays.hashCode(bytes), serviceId, targetDeviceId, this);
        // Once closed, nothing is packaged and the write callback is never called.
        if (deviceControl == null) {
            return null;
        }
        Payload payload = HandOffPackageTools.packageAppSendBytes(targetDeviceId, sessionId, bytes,
                1,
                extraJson);
        // A null callback is not stored. Later updates for this payload then find nothing and are
        // only logged.
        if (writeCallBack != null) {
            writeCallBacks.put(payload.getId(), writeCallBack);
        }
        // Failure is reported in one of two ways: later through the failure listener, or at once
        // if sendPayload throws. Both paths take the callback out of writeCallBacks, so it is
        // reported at most once.
        try {
            // The success listener only logs. Completion reaches the write callback through
            // onPayloadTransferUpdate, with status 0.
            deviceControl.getConnectClient()
                    .sendPayload(targetDeviceId, serviceId, payload,
                            1)
                    .addOnSuccessListener(
                            result -> logMessage("writeBytes dd：%s payloadId:%s success",
                                    targetDeviceId, payload.getId()))
                    .addOnFailureListener(
                            e -> {
                                logMessage("writeBytes dd：%s payloadId:%s e:%s failure",
                                        targetDeviceId, payload.getId(), e.getMessage());
                                // remove returns the callback and drops it in one step. If a
                                // transfer update already took it out, null is passed and
                                // dispatchWriteFailure only logs.
                                dispatchWriteFailure(targetDeviceId, sessionId, payload.getId(),
                                        writeCallBacks.remove(payload.getId()));
                            });

        } catch (Exception e) {
            logMessage("writeBytes: Exception %s", e);
            dispatchWriteFailure(targetDeviceId, sessionId, payload.getId(),
                    writeCallBacks.remove(payload.getId()));
        }
        // Built even after a send exception, so the caller always gets a handle to the packaged
        // payload unless the instance was closed.
        PayloadWrapper payloadWrapper = new PayloadWrapper(payload, deviceControl.getConnectClient(),
                targetDeviceId, serviceId);
        return payloadWrapper;
    }

    /**
     * Follows the same register, send and wrap flow as writeBytes, for a file starting at offset
     * with an optional name. FileNotFoundException is declared for the caller, while exceptions
     * thrown by sendPayload are caught and reported to the write callback as a failure.
     */
    @Override
    @Nullable
    public PayloadWrapper writeFile(@NonNull File file, long offset, @Nullable String fileName,
            @NonNull String sessionId, @Nullable WriteCallBack writeCallBack)
            throws FileNotFoundException {
        logMessage("writeFile File serviceId:%s dd:%s ConnectWiFip2pBaseIoControl:%s", serviceId,
                targetDeviceId, this);
        if (deviceControl == null) {
            return null;
        }
        Payload payload = HandOffPackageTools.packageAppSendFile(targetDeviceId, sessionId, file,
                offset, 1, fileName);
        if (writeCallBack != null) {
            writeCallBacks.put(payload.getId(), writeCallBack);
        }
        try {
            deviceControl.getConnectClient()
                    .sendPayload(targetDeviceId, serviceId, payload,
                            1)
                    .addOnSuccessListener(
                            result -> logMessage("writeFile dd：%s payloadId:%s success",
                                    targetDeviceId, payload.getId()))
                    .addOnFailureListener(
                            e -> {
                                logMessage("writeFile dd：%s payloadId:%s e:%s failure",
                                        targetDeviceId, payload.getId(), e.getMessage());
                                dispatchWriteFailure(targetDeviceId, sessionId, payload.getId(),
                                        writeCallBacks.remove(payload.getId()));
                            });

        } catch (Exception e) {
            logMessage("writeBytes: Exception %s", e);
            dispatchWriteFailure(targetDeviceId, sessionId, payload.getId(),
                    writeCallBacks.remove(payload.getId()));
        }
        PayloadWrapper payloadWrapper = new PayloadWrapper(payload, deviceControl.getConnectClient(),
                targetDeviceId, serviceId);
        return payloadWrapper;
    }

    /**
     * Follows the same flow for a stream. The stream is handed to the payload together with the
     * file name, offset and executorPackage; it is not read in this method.
     */
    @Override
    @Nullable
    public PayloadWrapper writeInputStream(@NonNull InputStream inputStream, @NonNull String fileName,
            long offset, @Nullable String executorPackage, @NonNull String sessionId,
            @Nullable WriteCallBack writeCallBack) {
        logMessage("writeInputStream inputStream serviceId:%s dd:%s ConnectWiFip2pBaseIoControl:%s",
                serviceId, targetDeviceId, this);
        if (deviceControl == null) {
            return null;
        }
        Payload payload = HandOffPackageTools.packageAppSendStream(targetDeviceId, sessionId,
                inputStream, fileName, offset,
                1, executorPackage);
        if (writeCallBack != null) {
            writeCallBacks.put(payload.getId(), writeCallBack);
        }
        try {
            deviceControl.getConnectClient()
                    .sendPayload(targetDeviceId, serviceId, payload,
                            1)
                    .addOnSuccessListener(
                            result -> logMessage("writeInputStream dd：%s payloadId:%s success",
                                    targetDeviceId, payload.getId()))
                    .addOnFailureListener(
                            e -> {
                                logMessage("writeInputStream dd：%s payloadId:%s e:%s failure",
                                        targetDeviceId, payload.getId(), e.getMessage());
                                dispatchWriteFailure(targetDeviceId, sessionId, payload.getId(),
                                        writeCallBacks.remove(payload.getId()));
                            });
        } catch (Exception e) {
            logMessage("writeBytes: Exception %s", e);
            dispatchWriteFailure(targetDeviceId, sessionId, payload.getId(),
                    writeCallBacks.remove(payload.getId()));
        }
        PayloadWrapper payloadWrapper = new PayloadWrapper(payload, deviceControl.getConnectClient(),
                targetDeviceId, serviceId);
        return payloadWrapper;
    }

    /**
     * Clears both registries before detaching deviceControl. Transfer updates for payloads already
     * sent can still arrive, but with the write map empty they reach no callback. The read list is
     * cleared under its lock, so it cannot interleave with a snapshot copy.
     */
    @Override
    public void close() {
        writeCallBacks.clear();
        synchronized (readCallBacks) {
            readCallBacks.clear();
        }
        deviceControl = null;
    }

    /**
     * Copies the list under the same lock that add, remove and close take. Loops can therefore
     * iterate while another thread changes the list, without a ConcurrentModificationException.
     */
    private ArrayList<ReadCallBack> snapshotReadCallBacks() {
        synchronized (readCallBacks) {
            return new ArrayList<>(readCallBacks);
        }
    }

    /**
     * Calls onReadFailure on each non-null callback in the snapshot. An exception from one
     * callback is printed and the loop continues with the next. The size in the log is read
     * without the lock.
     */
    public final void dispatchReadFailure(String dd, String appId, long payloadId) {
        logMessage(
                "dispatchOnReadFailed dd:%s appId:%s payloadId:%s mReadCallBacks.size:%s", dd,
                appId, payloadId, readCallBacks.size());
        for (ReadCallBack readCallBack : snapshotReadCallBacks()) {
            if (null != readCallBack) {
                try {
                    readCallBack.onReadFailure(dd, appId, payloadId);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * This is static and takes the callback as an argument. A null callback is only logged.
     */
    public static void dispatchWriteFailure(String dd, String sessionId, long payloadId,
            WriteCallBack writeCallBack) {
        logMessage(
                "dispatchOnWriteFailed dd:%s appId:%s payloadId:%s writeCallBack:%s", dd, sessionId,
                payloadId, writeCallBack);
        if (null != writeCallBack) {
            try {
                // Exceptions from the callback are printed, not rethrown. They therefore do not
                // propagate into the send path's catch block or into the failure listener.
                writeCallBack.onWriteFailed(dd, sessionId, payloadId);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Only TYPE_BYTES payloads from targetDeviceId are dispatched here. File and stream payloads
     * are handled in onFileReceived, and any other type is only logged.
     */
    @Override
    public void onPayloadReceived(String dd, Payload payload) {
        logMessage("onPayloadReceived dd:%s payloadType:%s WiFiIoControl:%s", dd, payload.getType(),
                this);
        // 过滤掉非targetDid发送过来的读取数据
        if (!targetDeviceId.equals(dd)) {
            logMessage("onPayloadReceived payload is not this device; targetDd:%s dd:%s",
                    targetDeviceId, dd);
            return;
        }
        if (payload.getType() == Payload.TYPE_BYTES) {
            logMessage("onPayloadReceived onReadBytes dd:%s payloadId:%s mReadCallBacks.size:%s",
                    dd, payload.getId(), readCallBacks.size());
            // Parsed once per payload to read the custom extra JSON. The session id, bytes and
            // extra JSON are fetched again for each callback but are the same each time.
            ConnectBaseDataPackage dataPackage = new ConnectBaseDataPackage(payload);
            for (ReadCallBack readCallBack : snapshotReadCallBacks()) {
                String sessionId = ConnectBaseTools.getAppIdFromPayLoad(payload);
                long payloadId = payload.getId();
                byte[] bs = payload.asBytes();
                String extraJson = dataPackage.getExtraPackage().getCustomExtraJson();
                logMessage(
                        "dispatchOnReadBytes dd:%s appId:%s payloadId:%s bs.hashCode:%s readCallBack:%s",
                        dd, sessionId, payloadId, bs == null ? "null" : Arrays.hashCode(bs),
                        readCallBack);
                if (null != readCallBack) {
                    try {
                        readCallBack.onReadBytes(bs, extraJson, dd, sessionId, payloadId);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Classifies the update by the device id it carries, then handles it. Write-side statuses
     * (cancel, failure, complete, progress) go to the callback in writeCallBacks. Read-side
     * statuses (failure, cancel) go to every read callback. Any status not listed in a branch
     * falls out of the inner switch with no dispatch.
     */
    @Override
    public void onPayloadTransferUpdate(String dd, PayloadTransferUpdate update) {
        PayloadTransferUpdateWrapper payloadTransferUpdateWrapper = getPayloadTransferUpdateWrapper(
                update);
        logMessage(
                "onPayloadTransferUpdate mTargetdd:%s dd：%s payloadId:%s status:%s transferType:%s extraInfo:%s ConnectWiFip2pBaseIoControl:%s",
                targetDeviceId, dd, update.getPayloadId(), update.getStatus(),
                payloadTransferUpdateWrapper.getTransferType(), update.getExtraInfo(),
                this);
        String sessionId;
        switch (payloadTransferUpdateWrapper.getTransferType()) {
            case 161:
                logMessage("onWritePayloadTransferUpdate dd:%s payloadId:%s status:%s", dd,
                        update.getPayloadId(), update.getStatus());
                // Besides the classification, the sender dd must also equal the target. A
                // write-classified update reported for another device returns without any
                // dispatch.
                if (!targetDeviceId.equals(dd)) {
                    return;
                }
                switch (update.getStatus()) {
                    case 303:
                        long writeCancelPayloadId = update.getPayloadId();
                        WriteCallBack writeCancelCallBack = writeCallBacks
                                .get(writeCancelPayloadId);
                        // Removed before the callback runs, so a later failure or complete for the
                        // same payload id finds nothing and reports nothing more.
                        writeCallBacks.remove(writeCancelPayloadId);
                        sessionId = ConnectBaseTools.getAppIdFromPayloadUpdate(update);
                        logMessage(
                                "dispatchOnWriteCancel dd:%s appId:%s payloadId:%s writeCallBack:%s",
                                dd, sessionId, writeCancelPayloadId, writeCancelCallBack);
                        if (null != writeCancelCallBack) {
                            try {
                                writeCancelCallBack
                                        .onWriteCancel(dd, sessionId, writeCancelPayloadId);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        break;

                    case 302:
                        // Failure goes through the same static dispatcher used for send exceptions
                        // and failure listeners, and the callback is removed first, as with
                        // cancel.
                        long failPayloadId = update.getPayloadId();
                        WriteCallBack writeFailCallBack = writeCallBacks.get(failPayloadId);
                        writeCallBacks.remove(failPayloadId);
                        sessionId = ConnectBaseTools.getAppIdFromPayloadUpdate(update);
                        dispatchWriteFailure(dd, sessionId, failPayloadId, writeFailCallBack);
                        break;

                    case 0:
                        long payloadId = update.getPayloadId();
                        WriteCallBack writeCompleteCallBack = writeCallBacks.get(payloadId);
                        writeCallBacks.remove(payloadId);
                        sessionId = ConnectBaseTools.getAppIdFromPayloadUpdate(update);
                        logMessage(
                                "dispatchOnWriteComplete dd:%s appId:%s payloadId:%s writeCallBack:%s",
                                dd, sessionId, payloadId, writeCompleteCallBack);
                        if (null != writeCompleteCallBack) {
                            try {
                                writeCompleteCallBack.onWriteComplete(dd, sessionId, payloadId);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        break;

                    // Progress keeps the callback in the map, so later progress and the final
                    // complete, failure or cancel still reach it. Totals are passed as reported,
                    // for example 4096 transferred of 10240.
                    case 301:
                        long inProgressPayloadId = update.getPayloadId();
                        WriteCallBack writeProgressCallBack = writeCallBacks.get(inProgressPayloadId);
                        sessionId = ConnectBaseTools.getAppIdFromPayloadUpdate(update);
                        long totalBytes = update.getTotalBytes();
                        long bytesTransferred = update.getBytesTransferred();
                        logMessage(
                                "dispatchOnWriting dd:%s appId:%s payloadId:%s writeCallBack:%s", dd,
                                sessionId, inProgressPayloadId, writeProgressCallBack);
                        if (null != writeProgressCallBack) {
                            try {
                                writeProgressCallBack.onWriting(dd, sessionId, inProgressPayloadId,
                                        totalBytes, bytesTransferred);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        break;
                }
                break;
            // Read updates have no per-payload callback, so each event goes to every registered
            // read callback, with the session id taken from the update.
            case 162:
                logMessage("onReadPayloadTransferUpdate dd:%s payloadId:%s status:%s", dd,
                        update.getPayloadId(), update.getStatus());
                if (!targetDeviceId.equals(dd)) {
                    return;
                }
                // Only failure and cancel are dispatched for reads. Progress or completion of an
                // incoming payload produces no read event here.
                switch (update.getStatus()) {
                    case 302:
                        dispatchReadFailure(dd, ConnectBaseTools.getAppIdFromPayloadUpdate(update),
                                update.getPayloadId());
                        break;

                    case 303:
                        long readCancelPayloadId = update.getPayloadId();
                        sessionId = ConnectBaseTools.getAppIdFromPayloadUpdate(update);
                        logMessage(
                                "dispatchOnReadCancel dd:%s appId:%s payloadId:%s mReadCallBacks.size:%s",
                                dd, sessionId, readCancelPayloadId, readCallBacks.size());
                        for (ReadCallBack readCallBack : snapshotReadCallBacks()) {
                            if (null != readCallBack) {
                                try {
                                    readCallBack.onReadCancel(dd, sessionId, readCancelPayloadId);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                        break;
                }
                break;
            default://UnKnow transferType
                logMessage("onPayloadTransferUpdate UnKnow transferType");
                break;
        }
    }

    // 载荷携带的设备id与目标设备一致时为写入更新(161), 不一致时为读取更新(162), 任一为空时为未知(163)
    private PayloadTransferUpdateWrapper getPayloadTransferUpdateWrapper(PayloadTransferUpdate update) {
        // The device id carried inside the update's data package decides the classification, not
        // the dd argument. The dd argument is checked separately in each branch.
        String deviceId = new ConnectBaseDataPackage(update).getExtraPackage().getDeviceId();
        PayloadTransferUpdateWrapper wrapper;
        // With targetDeviceId "A", a carried id of "A" gives 161 and the write branch, and "B"
        // gives 162 and the read branch. An empty id on either side gives 163, which only logs.
        if (!TextUtils.isEmpty(targetDeviceId) && !TextUtils.isEmpty(deviceId)) {
            if (targetDeviceId.equals(deviceId)) {
                wrapper = new PayloadTransferUpdateWrapper(update, 161);
            } else {
                wrapper = new PayloadTransferUpdateWrapper(update, 162);
            }
        } else {
            wrapper = new PayloadTransferUpdateWrapper(update, 163);
        }
        logMessage(
                "getPayloadTransferUpdateWrapper targetDd：%s msgdd:%s payloadId:%s transferType:%s ConnectWiFip2pBaseIoControl:%s",
                targetDeviceId, deviceId, update.getPayloadId(), wrapper.getTransferType(), this);
        return wrapper;
    }

    /**
     * Sends TYPE_FILE and TYPE_STREAM payloads, with the supplied input stream, to every read
     * callback in a snapshot. Any other type matches no case and only produces the first log line.
     * Unlike onPayloadReceived, the sender is not compared with targetDeviceId here.
     */
    @Override
    public void onFileReceived(String dd, Payload payload, InputStream inputStream) {
        logMessage(
                "onFileReceived dd：%s payloadId:%s type:%s ConnectWiFip2pBaseIoControl:%s",
                dd, payload.getId(), payload.getType(), this);
        switch (payload.getType()) {
            case Payload.TYPE_FILE:
                logMessage("onPayloadReceived onReadFile dd:%s payloadId:%s", dd, payload.getId());
                Payload.File file = payload.asFile();
                ConnectBaseDataPackage dataPackage = new ConnectBaseDataPackage(payload);
                String sessionId = ConnectBaseTools.getAppIdFromPayLoad(payload);
                // A missing Payload.File, or one that has no java.io.File, is reported as a read
                // failure for the payload id instead of a dispatch without a name.
                if (file != null) {
                    File javaFile = file.asJavaFile();
                    if (javaFile != null) {
                        long offset = file.getOffset();
                        long fileSize = file.getSize();
                        // The name comes from the local file, and the offset and size come from
                        // the payload file. The same inputStream object goes to each callback, so
                        // later listeners see only what earlier ones left unread.
                        String fileName = javaFile.getName();
                        logMessage(
                                "onPayloadReceived onReadFile; dispatchOnReadFileInputStream callback.size:%s dd:%s appId:%s payloadId:%s",
                                readCallBacks.size(), dd, sessionId, payload.getId());
                        for (ReadCallBack readCallBack : snapshotReadCallBacks()) {
                            long payloadId = payload.getId();
                            String extraJson = dataPackage.getExtraPackage().getCustomExtraJson();
                            logMessage(
                                    "dispatchOnReadFileInputStream dd:%s appId:%s payloadId:%s readCallBack:%s",
                                    dd, sessionId, payloadId, readCallBack);
                            if (null != readCallBack) {
                                try {
                                    readCallBack.onReadFileInputStream(inputStream, fileName, fileSize,
                                            offset, extraJson, dd, sessionId, payloadId);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                    } else {
                        dispatchReadFailure(dd, sessionId, payload.getId());
                    }
                } else {
                    logMessage(
                            "onPayloadReceived onReadFile  file is null; dispatchOnReadFailed dd:%s appId:%s "
                                    + "payloadId:%s",
                            dd, sessionId, payload.getId());
                    dispatchReadFailure(dd, sessionId, payload.getId());
                }
                break;

            case Payload.TYPE_STREAM:
                Logger.debug(LOG_TAG, String.format("onPayloadReceived onReadFileStream dd:%s payloadId:%s", dd,
                        payload.getId()));
                Payload.Stream stream = payload.asStream();
                ConnectBaseDataPackage streamDataPackage = new ConnectBaseDataPackage(payload);
                String streamSessionId = ConnectBaseTools.getAppIdFromPayLoad(payload);
                if (stream != null) {
                    // Streams are always dispatched with offset 0, using the stream's own file
                    // name and size.
                    String fileName = stream.getFileName();
                    long fileSize = stream.getSize();
                    logMessage("onPayloadReceived onReadFileStream WiFiIoControl:%s; "
                                    + "dispatchOnReadFileInputStream callback.size:%s dd:%s appId:%s payloadId:%s", this,
                            readCallBacks.size(), dd, streamSessionId, payload.getId());
                    for (ReadCallBack readCallBack : snapshotReadCallBacks()) {
                        // Same app id as streamSessionId, fetched again for each callback.
                        String aid = ConnectBaseTools.getAppIdFromPayLoad(payload);
                        long payloadId = payload.getId();
                        String extraJson =
                                streamDataPackage.getExtraPackage().getCustomExtraJson();
                        logMessage(
                                "dispatchOnReadFileInputStream dd:%s appId:%s payloadId:%s readCallBack:%s",
                                dd, aid, payloadId, readCallBack);
                        if (null != readCallBack) {
                            try {
                                readCallBack.onReadFileInputStream(inputStream, fileName, fileSize,
                                        0L, extraJson, dd, aid, payloadId);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                } else {
                    logMessage(
                            "onPayloadReceived onReadFileStream WiFiIoControl:%s stream is null; dispatchOnReadFailed "
                                    + "dd:%s appId:%s payloadId:%s", this, dd, streamSessionId, payload.getId());
                    // A null stream becomes a read failure, with the app id taken from the
                    // payload.
                    dispatchReadFailure(dd, ConnectBaseTools.getAppIdFromPayLoad(payload),
                            payload.getId());
                }
                break;
        }
    }

    /**
     * Matching is by equals. Removing a callback that is not in the list leaves the list
     * unchanged.
     */
    public void removeReadCallBack(@NonNull ReadCallBack readCallBack) {
        logMessage("removeReadCallBack readCallBack:%s WiFiIoControl:%s", readCallBack, this);
        // Removal matches by equals and affects only later dispatches. Calling this from inside a
        // read callback leaves the running dispatch loop unaffected.
        synchronized (readCallBacks) {
            readCallBacks.remove(readCallBack);
        }
    }

    /**
     * Messages sent through this helper, including routine success and progress lines, are written
     * with Logger.error under LOG_TAG. String.format runs before the logger call, so a pattern
     * that does not match its arguments throws here.
     */
    public static void logMessage(String format, Object... args) {
        Logger.error(LOG_TAG, String.format(format, args));
    }
}
