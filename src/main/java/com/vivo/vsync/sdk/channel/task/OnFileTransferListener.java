package com.vivo.vsync.sdk.channel.task;

import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.channel.ProcessFile;

/**
 * Result of one file's transfer, sent or received.
 */
public interface OnFileTransferListener {
    void onSuccess(ProcessFile processFile);

    void onFail(ProcessFile processFile, ErrorCode errorCode);
}
