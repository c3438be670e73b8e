package com.vivo.handoff.appsdk.device.io;

import com.vivo.handoff.appsdk.entity.SendResult;
import com.vivo.handoff.appsdk.listener.SmallDataReadCallback;
import com.vivo.handoff.service.aidl.HandoffMsg;

/**
 * The data channel of one hand-off app with its connected device: sends strings, bytes and
 * hand-off messages, and hands what arrives to the read listener.
 */
public interface IDataIoControl {
    void setReadListener(SmallDataReadCallback readListener);

    SendResult sendBytes(byte[] bytes);

    SendResult sendString(String message);

    SendResult sendHandOffMessage(HandoffMsg handoffMsg);

    void release();
}
