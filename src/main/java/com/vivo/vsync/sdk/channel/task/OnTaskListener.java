/*
 * Told a task's end, as an error or as success with its message, and its progress in file sizes.
 */
package com.vivo.vsync.sdk.channel.task;

import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.data.Message;

/**
 * Result and progress of a task.
 */
public interface OnTaskListener {
    void onError(BaseTask task, ErrorCode errorCode);

    void onSuccess(BaseTask task, Message message);

    void onProgress(BaseTask task, long totalFileSize, long sendFileSize);
}
