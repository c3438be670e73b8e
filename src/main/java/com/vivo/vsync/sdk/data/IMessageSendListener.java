package com.vivo.vsync.sdk.data;

import com.vivo.vsync.sdk.ErrorCode;

/**
 * Progress of one message's send.
 */
public interface IMessageSendListener {
    void onSendStart();

    void onSendSuccess(long time);

    void onSendFail(ErrorCode errorCode);
}
