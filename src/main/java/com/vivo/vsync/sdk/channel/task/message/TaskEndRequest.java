package com.vivo.vsync.sdk.channel.task.message;

import com.vivo.vsync.sdk.data.IParcelData;

/**
 * Ends an assemble task (taskId) of message seqId: action 0 when all its files are sent, 1 when it
 * is cancelled.
 */
public class TaskEndRequest implements IParcelData {
    public String seqId;
    public String taskId;
    public int resultCode;
    public int action;

    @Override
    public String getObjectName() {
        return getClass().getName();
    }
}
