package com.vivo.vsync.sdk.channel;

import com.vivo.vsync.sdk.ErrorCode;

/**
 * Result of an asynchronous operation.
 */
public interface OpCallback<S, F> {
    void onSuccess(S payload);

    void onFail(ErrorCode errorCode, F payload);
}
