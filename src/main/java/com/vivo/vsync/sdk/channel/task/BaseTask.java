package com.vivo.vsync.sdk.channel.task;

import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.data.Message;

/**
 * A transfer that takes several messages. Its end is told once to the OnTaskListener, if it has
 * one.
 */
public abstract class BaseTask {
    protected Message messageAssemble;
    protected String taskId;
    protected OnTaskListener onTaskListener;
    private volatile TaskState taskState = TaskState.INIT;

    public TaskState getTaskState() {
        return taskState;
    }

    public void setTaskState(TaskState taskState) {
        this.taskState = taskState;
    }

    public void onTaskError(ErrorCode errorCode) {
        setTaskState(TaskState.FAIL);
        if (onTaskListener != null) {
            onTaskListener.onError(this, errorCode);
        }
    }

    public void onTaskSuccess() {
        setTaskState(TaskState.SUCCESS);
        if (onTaskListener != null) {
            onTaskListener.onSuccess(this, messageAssemble);
        }
    }

    public abstract void execute();

    /**
     * A message of the peer that belongs to this task.
     */
    public abstract void onReceiveData(Message message);

    public abstract String getSeqId();

    public abstract TaskDirection getDirection();

    public abstract String getTaskId();

    public abstract boolean isAssembleTask();

    public abstract void cancelTask();
}
