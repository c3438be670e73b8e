/*
 * Sends a single file. execute finds the device by the target's id, hooks the task's own success
 * and error onto the file's transfer listener, and asks for the file channel. Once the channel
 * opens, the file goes to the data handler. The task ends through onTaskSuccess or onTaskError,
 * which set its state and call the OnTaskListener. cancelTask only marks the state, which is
 * checked when the channel opens.
 */
package com.vivo.vsync.sdk.channel.task;

import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.ChannelType;
import com.vivo.vsync.sdk.channel.OpCallback;
import com.vivo.vsync.sdk.channel.ProcessFile;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.data.Message;
import com.vivo.vsync.sdk.device.IDataHandler;
import com.vivo.vsync.sdk.device.IDevice;

/**
 * Sends one file of an assemble task: opens the device's file channel, then hands the file to its
 * data handler, which reports the transfer's end to the file's listener.
 */
public class FileSendTask extends BaseTask {
    private static final String TAG = "FileSendTask";

    private final ProcessFile processFile;
    private final RemoteInfo remoteInfo;

    public FileSendTask(ProcessFile processFile, RemoteInfo remoteInfo, OnTaskListener onTaskListener) {
        this.processFile = processFile;
        this.remoteInfo = remoteInfo;
        this.onTaskListener = onTaskListener;
        // taskId is copied from the file at construction, so a later change to the file's taskId
        // is not seen by the task.
        this.taskId = processFile.taskId;
    }

    public ProcessFile getProcessFile() {
        return processFile;
    }

    @Override
    public void execute() {
        final IDevice device = DeviceLinkManager.getInstance().getDeviceById(remoteInfo.getDeviceId());
        // A missing device or handler ends the task at once with DEVICE_DISCONNECT, before any
        // listener is set or any channel is asked for.
        if (device == null || device.getDataHandler() == null) {
            LinkLogger.e(TAG, "execute device not exist:" + remoteInfo);
            onTaskError(ErrorCode.DEVICE_DISCONNECT);
            return;
        }
        final IDataHandler dataHandler = device.getDataHandler();
        // Set before the channel is asked for, so the handler's later report on the file reaches
        // this task; success arrives only this way, not from the return of sendFile.
        processFile.onFileTransferListener = new OnFileTransferListener() {
            @Override
            public void onSuccess(ProcessFile file) {
                onTaskSuccess();
            }

            @Override
            public void onFail(ProcessFile file, ErrorCode errorCode) {
                onTaskError(errorCode);
            }
        };
        dataHandler.openFileChannel(device, new OpCallback<ChannelType, ChannelType>() {
            @Override
            public void onSuccess(ChannelType channelType) {
                // A cancel that lands before the channel opens stops the file from being sent.
                if (getTaskState() == TaskState.CANCEL) {
                    return;
                }
                // A non-SUCCESS return ends the task at once; SUCCESS leaves the end to the file's
                // listener set above.
                ErrorCode errorCode = dataHandler.sendFile(remoteInfo, processFile);
                if (errorCode != ErrorCode.SUCCESS) {
                    onTaskError(errorCode);
                }
            }

            @Override
            public void onFail(ErrorCode errorCode, ChannelType channelType) {
                LinkLogger.e(TAG, "openFileChannel fail:" + errorCode);
                onTaskError(errorCode);
            }
        });
    }

    @Override
    public void onReceiveData(Message message) {
        LinkLogger.d(TAG, "onReceiveData:" + message);
    }

    @Override
    public String getSeqId() {
        return processFile.seqId;
    }

    @Override
    public TaskDirection getDirection() {
        return TaskDirection.SEND;
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public boolean isAssembleTask() {
        return false;
    }

    @Override
    public void cancelTask() {
        setTaskState(TaskState.CANCEL);
    }

    @Override
    public String toString() {
        return "FileSendTask{" + processFile + ", state=" + getTaskState() + "}";
    }
}
