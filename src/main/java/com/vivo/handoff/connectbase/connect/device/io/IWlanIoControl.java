/*
 * Declares the WLAN transfer contract. An implementation is also a PayloadCallback and Closeable,
 * registers read listeners, and sends bytes for a session, returning a payload handle or null. Its
 * callbacks pass the device id and payload id, so events can be matched to sends.
 */
package com.vivo.handoff.connectbase.connect.device.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.connect.transfer.PayloadCallback;
import com.vivo.handoff.connectbase.connect.device.wrapper.PayloadWrapper;

import java.io.Closeable;

/**
 * Its WriteCallBack methods take no session id, unlike the write callbacks called in
 * ConnectWiFip2pBaseIoControl. Its onReadBytes also has no extra JSON argument.
 */
public interface IWlanIoControl extends Closeable, PayloadCallback {

    /**
     * 添加读取回调
     */
    void addReadCallBack(@NonNull IWlanIoControl.ReadCallBack readCallBack);

    /**
     * 写数据
     */
    @Nullable
    PayloadWrapper writeBytes(@NonNull byte[] bytes, String sessionId,
            @Nullable WriteCallBack writeCallBack);

    /**
     * 文件数据 发送回调
     */
    interface WriteCallBack {

        /**
         * 发送取消
         */
        void onWriteCancel(String deviceId, long payloadId);

        /**
         * 发送完成
         */
        void onWriteComplete(String deviceId, long payloadId);

        /**
         * 发送失败
         */
        void onWriteFailed(String deviceId, long payloadId);

        /**
         * 正在发送中
         */
        void onWriting(String deviceId, long payloadId, long totalBytes, long totalBytesTransferred);
    }

    /**
     * 读取数据的回调
     */
    interface ReadCallBack {

        /**
         * 读取bytes数据
         *
         * @param bytes     读取原始数据
         * @param deviceId  设备id
         * @param appId     应用id
         * @param payloadId payloadId
         */
        void onReadBytes(byte[] bytes, String deviceId, String appId, long payloadId);
    }
}
