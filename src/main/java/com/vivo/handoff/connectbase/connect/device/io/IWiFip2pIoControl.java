package com.vivo.handoff.connectbase.connect.device.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.handoff.connectbase.connect.device.wrapper.PayloadWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads and writes over a Wi-Fi P2P link. Each write carries an extra string and the session (app)
 * id, which the other side gets back with the data.
 */
public interface IWiFip2pIoControl {

    void addReadCallBack(@NonNull ReadCallBack readCallBack);

    @Nullable
    PayloadWrapper writeBytes(@NonNull byte[] bytes, @Nullable String extraJson, String sessionId,
            @Nullable WriteCallBack writeCallBack);

    @Nullable
    PayloadWrapper writeFile(@NonNull File file, long offset, @Nullable String fileName,
            @NonNull String sessionId, @Nullable WriteCallBack writeCallBack) throws FileNotFoundException;

    @Nullable
    PayloadWrapper writeInputStream(@NonNull InputStream inputStream, @NonNull String fileName,
            long size, @Nullable String extraJson, @NonNull String sessionId,
            @Nullable WriteCallBack writeCallBack);

    /**
     * How a write went, by device, session (app) id and payload id.
     */
    interface WriteCallBack {
        void onWriteCancel(String deviceId, String appId, long payloadId);

        void onWriteComplete(String deviceId, String appId, long payloadId);

        void onWriteFailed(String deviceId, String appId, long payloadId);

        void onWriting(String deviceId, String appId, long payloadId, long totalBytes, long bytesTransferred);
    }

    /**
     * What the other side sent: bytes or a file stream with the sender's extra string, or a read
     * that failed or was cancelled.
     */
    interface ReadCallBack {
        void onReadBytes(byte[] bytes, String extraJson, String deviceId, String appId, long payloadId);

        void onReadCancel(String deviceId, String appId, long payloadId);

        void onReadFailure(String deviceId, String appId, long payloadId);

        void onReadFileInputStream(InputStream inputStream, String fileName, long size, long offset,
                String extraJson, String deviceId, String appId, long payloadId);
    }
}
