package com.vivo.handoff.appsdk.listener;

import com.vivo.handoff.appsdk.entity.ReadResult;
import com.vivo.handoff.service.aidl.HandoffMsg;

/**
 * Hears what the connected device's app sent: bytes, a hand-off message or a string.
 */
public interface SmallDataReadCallback {
    void onReadBytes(ReadResult readResult, byte[] bytes);

    void onReadHandoffMsg(ReadResult readResult, HandoffMsg handoffMsg);

    void onReadMessage(ReadResult readResult, String message);
}
