/*
 * Declares the BLE send and receive contract: registering a read listener and sending bytes for a
 * session, which returns a payload handle or null. The read and write callbacks take no arguments,
 * so a listener cannot tell which payload or device an event belongs to.
 */
package com.vivo.handoff.connectbase.connect.device.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.handoff.connectbase.connect.device.wrapper.PayloadWrapper;

public interface IBleIoControl {
    //接收Ble数据的回调
    void addReadCallBack(@NonNull BleReadCallBack bleReadCallBack);
    //发送Ble数据
    @Nullable
    PayloadWrapper writeBytes(@NonNull byte[] bytes, String sessionId, @Nullable BleWriteCallBack bleWriteCallBack);

    interface BleReadCallBack {
        //读取数据失败
        void onReadFailure();
    }

    interface BleWriteCallBack {

        /**
         * 发送取消
         */
        void onWriteCancel();

        /**
         * 发送完成
         */
        void onWriteComplete();

        /**
         * 发送失败
         */
        void onWriteFailed();

        /**
         * 正在发送中
         */
        void onWriting();
    }
}
