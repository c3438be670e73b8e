/*
 * Sends one message, which may carry files, to a remote device as an assemble task. execute packs
 * the message's sub-data with PackUtil into an AssembleModel and sends it as an
 * ACTION_DEVICE_INNER_REQUEST through InnerClientImp's blocking callSync. Without files, that one
 * reply decides the outcome; with files, a success reply starts one FileSendTask per file.
 * Incoming FtSetupRequest and FtEndRequest messages go to the child with the matching taskId, and
 * once every child reaches SUCCESS a TaskEndRequest is sent whose reply gives the final result.
 * Outcomes go to the message's IMessageSendListener and to TrackerUtil.
 */
package com.vivo.vsync.sdk.channel.task;

import android.text.TextUtils;

import com.vivo.vsync.sdk.Callback;
import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.ProcessFile;
import com.vivo.vsync.sdk.channel.annotation.ReflexKey;
import com.vivo.vsync.sdk.channel.inner.InnerClientImp;
import com.vivo.vsync.sdk.channel.task.message.FtEndRequest;
import com.vivo.vsync.sdk.channel.task.message.FtSetupRequest;
import com.vivo.vsync.sdk.channel.task.message.TaskEndRequest;
import com.vivo.vsync.sdk.data.IMessageSendListener;
import com.vivo.vsync.sdk.data.IParcelData;
import com.vivo.vsync.sdk.data.Message;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;
import com.vivo.vsync.sdk.track.TrackerUtil;
import com.vivo.vsync.sdk.util.SeqGeneratorUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * file transfer task，支持多文件传输
 */
public class AssembleSendTask extends BaseTask {
    private static final String TAG = "AssembleSendTask";

    private PackUtil packUtil;
    public List<FileSendTask> childTasks;
    /**
     * subDataCount, substringCount and fileCount are set in execute and only passed to
     * TrackerUtil. Each stays 0 when its part is absent.
     */
    private int subDataCount;
    private int substringCount;
    private int fileCount;
    /**
     * Set when execute starts; success reports the time elapsed since then.
     */
    private long startTime;
    /**
     * Lets only the first child error reach onTaskError, so the listener and tracker hear of one
     * failure even when several children fail.
     */
    private final AtomicBoolean childErrorReported = new AtomicBoolean(false);
    private OnTaskListener childTaskListener = new OnTaskListener() {
        @Override
        public void onError(BaseTask task, ErrorCode errorCode) {
            LinkLogger.e(TAG, "childTaskListener onError:" + task + "," + errorCode);
            // getAndSet returns the old value, so the first caller sees false and goes on, and
            // later callers return.
            if (childErrorReported.getAndSet(true)) {
                return;
            }
            AssembleSendTask.this.onTaskError(errorCode);
        }

        @Override
        public void onSuccess(BaseTask task, Message message) {
            // Each child success rechecks every child, so the end request waits until the last
            // child reports success.
            if (isAllTaskSuccess()) {
                LinkLogger.i(TAG, "childTaskListener onSuccess all success");
                // A cancel has already sent its own end request with action 1, so no second one
                // follows.
                if (getTaskState() == TaskState.CANCEL) {
                    LinkLogger.w(TAG, "childTaskListener onSuccess all success," +
                            "but now is cancel state");
                    return;
                }
                sendEndRequest(0);
            } else {
                LinkLogger.d(TAG, "childTaskListener onSuccess not all success");
            }
        }

        @Override
        public void onProgress(BaseTask task, long totelFileSize, long sendFileSize) {
        }
    };

    public AssembleSendTask(Message message) {
        this.messageAssemble = message;
        this.childTasks = new ArrayList<>();
        // taskId is a fresh seqId of its own, separate from the message's seqId that getSeqId
        // returns.
        this.taskId = SeqGeneratorUtils.getInstance().genSeqId();
        packUtil = new PackUtil(message);
    }

    private FileSendTask createTaskByFile(ProcessFile file) {
        // All children share the one childTaskListener, so the results of every file meet in the
        // same handlers.
        FileSendTask fileSendTask = new FileSendTask(file, messageAssemble.getRemoteInfo(),
                childTaskListener);
        return fileSendTask;
    }

    private static Field[] filter(Field[] fields) {
        List<Field> list = new ArrayList<Field>();
        Field[] result = new Field[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = (Field) list.get(i);
        }
        return result;
    }

    @Override
    public void onReceiveData(Message message) {
        // Only setup and end requests for a file are routed, and the subData's taskId picks the
        // child.
        IParcelData parcelData = message.getSubData();
        LinkLogger.d(TAG, "onReceiveData parcelData:" + parcelData);
        if (parcelData == null) {
            return;
        }
        if (parcelData instanceof FtSetupRequest) {
            FileSendTask task = getChildTaskByTaskId(((FtSetupRequest) parcelData).taskId);
            task.onReceiveData(message);
        } else if (parcelData instanceof FtEndRequest) {
            FileSendTask task = getChildTaskByTaskId(((FtEndRequest) parcelData).taskId);
            task.onReceiveData(message);
        } else {
            LinkLogger.d(TAG, "onReceiveData do nothing:");
        }
    }

    private List<ProcessFile> getTaskList() {
        List<ProcessFile> taskList = new ArrayList<>();
        for (FileSendTask task : childTasks) {
            taskList.add(task.getProcessFile());
        }
        return taskList;
    }

    @Override
    public void execute() {
        try {
            LinkLogger.d(TAG, "execute");
            // Example: sub-data present, a non-empty dataParams and two files give subDataCount 1,
            // substringCount 1 and fileCount 2.
            startTime = System.currentTimeMillis();
            String dataParams = messageAssemble.getDataParams();
            IParcelData subData = messageAssemble.getSubData();
            AssembleModel assembleModel = new AssembleModel();

            if (subData != null) {
                assembleModel.className = subData.getObjectName();
                subDataCount = 1;
                if (subData.getClass().isAnnotationPresent(ReflexKey.class)) {
                    ReflexKey reflexKey = subData.getClass().getAnnotation(ReflexKey.class);
                    assembleModel.reflexKey = reflexKey.key();
                }
            }
            if (messageAssemble instanceof Response) {
                assembleModel.code = ((Response) messageAssemble).getCode();
            }
            assembleModel.seqId = messageAssemble.getSeqId();
            assembleModel.stringData = dataParams;
            assembleModel.taskId = taskId;


            // getData and getTaskProcessFiles are read only after packData returns SUCCESS.
            ErrorCode errorCode = packUtil.packData(subData);
            // substringCount is set before the error check, so a packing failure is still tracked
            // with the string counted.
            if (!TextUtils.isEmpty(dataParams)) {
                substringCount = 1;
            }
            if (errorCode != ErrorCode.SUCCESS) {
                LinkLogger.e(TAG, "execute packData error:" + errorCode);
                onTaskError(errorCode);
                return;
            }
            assembleModel.data = packUtil.getData();
            assembleModel.type = messageAssemble.getType();
            assembleModel.action = messageAssemble.getAction();
            List<ProcessFile> taskProcessFiles = this.packUtil.getTaskProcessFiles();
            assembleModel.taskProcessFiles = taskProcessFiles;
            // With no files, isEnd is true and the reply to this one request ends the task.
            if (taskProcessFiles == null || taskProcessFiles.size() <= 0) {
                //没有文件 直接请求结束
                assembleModel.isEnd = true;
                Request request = new Request.Builder()
                        .action("ACTION_DEVICE_INNER_REQUEST")
                        .remoteInfo(messageAssemble.getRemoteInfo())
                        .originRemoteInfo(DeviceLinkManager.getInstance().getOriginRemoteInfo())
                        .subData(assembleModel)
                        .build();
                Response response = InnerClientImp.getInstance().callSync(request);
                // callSync turns a missing reply into DEVICE_DATA_TIMEOUT, so a timeout reaches
                // onTaskError with that code.
                ErrorCode responseErrorCode = ErrorCode.getCode(response.getCode());
                if (response.getCode() == ErrorCode.SUCCESS.getCode()) {
                    LinkLogger.i(TAG, "AssembleSendTask send data success");
                    onTaskSuccess();
                } else {
                    LinkLogger.e(TAG, "AssembleSendTask send data error:" + responseErrorCode);
                    onTaskError(responseErrorCode);
                }
            } else {
                assembleModel.isEnd = false;
                //请求通信开始
                fileCount = taskProcessFiles.size();
                Request request = new Request.Builder()
                        .action("ACTION_DEVICE_INNER_REQUEST")
                        .remoteInfo(messageAssemble.getRemoteInfo())
                        .originRemoteInfo(DeviceLinkManager.getInstance().getOriginRemoteInfo())
                        .subData(assembleModel)
                        .build();
                Response response = InnerClientImp.getInstance().callSync(request);
                ErrorCode responseErrorCode = ErrorCode.getCode(response.getCode());
                if (response.getCode() == ErrorCode.SUCCESS.getCode()) {
                    //开始文件传输
                    for (ProcessFile processFile : taskProcessFiles) {
                        // Each file is tied to this task's id before its child is made.
                        processFile.baseTaskId = getTaskId();
                        FileSendTask task = createTaskByFile(processFile);
                        childTasks.add(task);
                    }
                    // Children start only after all of them are in childTasks, so isAllTaskSuccess
                    // never sees a partial list when an early child finishes.
                    for (FileSendTask task : childTasks) {
                        task.execute();
                    }
                } else {
                    LinkLogger.e(TAG, "AssembleSendTask send data error:" + responseErrorCode);
                    onTaskError(responseErrorCode);
                }
            }
        } catch (Exception e) {
            // Any exception while packing, sending or starting children ends the task as
            // LOGIC_ERROR.
            LinkLogger.e(TAG, "execute", e);
            onTaskError(ErrorCode.LOGIC_ERROR);
        }
    }

    private boolean isAllTaskSuccess() {
        // An empty list counts as all success. This method is reached only from child callbacks,
        // after the children exist.
        for (BaseTask task : childTasks) {
            if (TaskState.SUCCESS != task.getTaskState()) {
                return false;
            }
        }
        return true;
    }

    private FileSendTask getChildTaskByTaskId(String taskId) {
        LinkLogger.d("getChildTaskByTaskId:" + taskId);
        try {
            // Linear scan by taskId; returns null when no child matches or when the scan throws.
            for (FileSendTask task : childTasks) {
                if (task.getTaskId().equals(taskId)) {
                    return task;
                }
            }
        } catch (Exception e) {
            LinkLogger.e("getTaskBySeqId exception:" + e);
        }
        return null;
    }

    @Override
    public String getSeqId() {
        return messageAssemble.getSeqId();
    }

    @Override
    public TaskDirection getDirection() {
        return TaskDirection.SEND;
    }

    @Override
    public String getTaskId() {
        return this.taskId;
    }

    @Override
    public boolean isAssembleTask() {
        return true;
    }

    /**
     * Shown callers pass 0 after all children succeed and 1 on cancel. The callback calls
     * onTaskSuccess only for a SUCCESS reply, onTaskError for any other.
     */
    private void sendEndRequest(int action) {
        LinkLogger.i(TAG, "sendEndRequest action:" + action);
        TaskEndRequest endRequest = new TaskEndRequest();
        // The end request carries the message's seqId and this task's id, and puts the task id in
        // dataParams as well.
        endRequest.seqId = getSeqId();
        endRequest.taskId = getTaskId();
        endRequest.resultCode = ErrorCode.SUCCESS.getCode();
        endRequest.action = action;

        Request request = new Request.Builder()
                .action("ACTION_DEVICE_INNER_REQUEST")
                .remoteInfo(messageAssemble.getRemoteInfo())
                .originRemoteInfo(DeviceLinkManager.getInstance().getOriginRemoteInfo())
                .subData(endRequest)
                .dataParams(getTaskId())
                .build();
        // callAsync keeps the caller, either a child's success callback or cancelTask, from
        // blocking on the reply.
        InnerClientImp.getInstance().callAsync(request, new Callback() {
            @Override
            public void onResponse(Response response) {
                //按响应码判定
                LinkLogger.i(TAG, "sendEndRequest response:" + response);
                if (response.getCode() == ErrorCode.SUCCESS.getCode()) {
                    AssembleSendTask.this.onTaskSuccess();
                } else {
                    AssembleSendTask.this.onTaskError(ErrorCode.getCode(response.getCode()));
                }
            }
        });

    }

    @Override
    public void cancelTask() {
        // The state is set first, so a child success that arrives during the cancel finds CANCEL
        // and sends no action 0 request.
        setTaskState(TaskState.CANCEL);
        if (childTasks != null) {
            for (FileSendTask task : childTasks) {
                task.cancelTask();
            }
        }
        sendEndRequest(1);
    }

    /**
     * Only the first child error calls this.
     */
    @Override
    public void onTaskError(ErrorCode errorCode) {
        // The base handling runs before the listener is called, and the tracker gets the error
        // code with the three counts.
        super.onTaskError(errorCode);
        IMessageSendListener messageSendListener = messageAssemble.getMessageSendListener();
        if (messageSendListener != null) {
            LinkLogger.d(TAG, "onTaskError messageSendListener callback:" + errorCode);
            messageSendListener.onSendFail(errorCode);
        } else {
            LinkLogger.d(TAG, "onTaskError messageSendListener callback =null");
        }
        TrackerUtil.trackAssembleRequestFail(errorCode.getCode(), fileCount, substringCount, subDataCount);
    }

    @Override
    public void onTaskSuccess() {
        super.onTaskSuccess();
        IMessageSendListener messageSendListener = messageAssemble.getMessageSendListener();
        if (messageSendListener != null) {
            LinkLogger.d(TAG, "onTaskSuccess messageSendListener callback success");
            // Elapsed time is measured from the start of execute. The tracker below computes it
            // again, so the two values can differ by a few milliseconds.
            messageSendListener.onSendSuccess(System.currentTimeMillis() - startTime);
        } else {
            LinkLogger.d(TAG, "onTaskSuccess messageSendListener callback =null");
        }
        TrackerUtil.trackAssembleRequestSuccess(System.currentTimeMillis() - startTime, fileCount, substringCount, subDataCount);
    }
}
