package com.vivo.handoff.appsdk.handler;

import com.vivo.handoff.appsdk.entity.ReadResult;
import com.vivo.handoff.service.aidl.HandoffMsg;

/**
 * Handles the type-202 messages of one HandoffMsg type; the message's string is parsed from JSON
 * into T.
 */
public interface MsgHandler<T> {
    int getMsgType();

    void handle(ReadResult readResult, T data, HandoffMsg handoffMsg);
}
