/*
 * One shared instance sends and receives. Outgoing data goes to the connected device's data
 * handler once its origin is filled in. Incoming data is rebuilt into a Message. Inner requests
 * are answered with a Response and never reach the receivers. A message with files waits in
 * receivings, keyed by the task id from its AssembleModel, until both a TaskEndRequest of action 0
 * has come and every file is written, in either order; tryFinish then rebuilds and dispatches it
 * once.
 */
package com.vivo.vsync.sdk.channel;

import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.IDataReceiver;
import com.vivo.vsync.sdk.IResponseReceiver;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.inner.InnerClientImp;
import com.vivo.vsync.sdk.channel.task.AssembleModel;
import com.vivo.vsync.sdk.channel.task.FileManager;
import com.vivo.vsync.sdk.channel.task.OnFileTransferListener;
import com.vivo.vsync.sdk.channel.task.PackUtil;
import com.vivo.vsync.sdk.channel.task.message.TaskEndRequest;
import com.vivo.vsync.sdk.data.Message;
import com.vivo.vsync.sdk.data.Notification;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;
import com.vivo.vsync.sdk.device.ConnState;
import com.vivo.vsync.sdk.device.IDevice;
import com.vivo.vsync.sdk.util.ExecutorCache;
import com.vivo.vsync.sdk.util.MessageUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends messages to the device that carries them, and hands on the received ones: Responses to the
 * response receivers, Requests and Notifications to the data receivers. It answers the link's own
 * inner requests itself, and puts a message that comes with files (AssembleModel, the files, then
 * TaskEndRequest) back together before handing it on.
 */
public class ChannelCore {
    private static final String TAG = "ChannelCore";
    private static final String ACTION_INNER_REQUEST = "ACTION_DEVICE_INNER_REQUEST";
    private static final String ACTION_INNER_DISCONNECT = "ACTION_DEVICE_INNER_DISCONNECT";
    private static final ChannelCore INSTANCE = new ChannelCore();

    /**
     * Nothing stops the same receiver being added twice here, and it would then get each Response
     * twice. The copy-on-write lists let a receiver register or unregister while a dispatch loop
     * is running.
     */
    private final List<IResponseReceiver> responseReceivers = new CopyOnWriteArrayList<>();
    private final List<IDataReceiver> dataReceivers = new CopyOnWriteArrayList<>();
    /**
     * Messages whose files are on their way, by the sender's task id.
     */
    private final Map<String, Receiving> receivings = new ConcurrentHashMap<>();

    /**
     * announce is the inner Request that brought the model, and its RemoteInfo is taken as the
     * message's origin. ended is set once the sender has finished.
     */
    private static class Receiving {
        Request announce;
        AssembleModel model;
        boolean ended;
    }

    public static ChannelCore getInstance() {
        return INSTANCE;
    }

    public void registerResponseReceiver(IResponseReceiver receiver) {
        responseReceivers.add(receiver);
    }

    public void registerDataReceiver(IDataReceiver receiver) {
        // Adding the same receiver again does nothing, so each one hears a message once.
        if (!dataReceivers.contains(receiver)) {
            dataReceivers.add(receiver);
        }
    }

    public void unregisterDataReceiver(IDataReceiver receiver) {
        dataReceivers.remove(receiver);
    }

    /**
     * DEVICE_DISCONNECT when the target is no connected device of the link. The origin is the local
     * device unless the message names one.
     */
    public ErrorCode sendMsgData(RemoteInfo remoteInfo, ProcessData processData) {
        // A null remoteInfo finds no device and gives DEVICE_DISCONNECT, as does a device that has
        // no handler or is not CONNECTED.
        IDevice device = remoteInfo == null ? null
                : DeviceLinkManager.getInstance().getDeviceById(remoteInfo.getDeviceId());
        if (device == null || device.getDataHandler() == null || device.getConnState() != ConnState.CONNECTED) {
            LinkLogger.e(TAG, "sendMsgData device not connected:" + remoteInfo);
            return ErrorCode.DEVICE_DISCONNECT;
        }
        // Only the device id is tested, so a set originServiceId is overwritten when
        // originDeviceId is null.
        if (processData.originDeviceId == null) {
            RemoteInfo origin = DeviceLinkManager.getInstance().getOriginRemoteInfo();
            processData.originDeviceId = origin.getDeviceId();
            processData.originServiceId = origin.getServiceId();
        }
        return device.getDataHandler().sendData(remoteInfo, processData);
    }

    public void onReceiveData(ProcessData processData) {
        LinkLogger.d(TAG, "onReceiveData:" + processData);
        Message message;
        // If the data can't be rebuilt, the message is logged and dropped, and the sender gets no
        // reply.
        try {
            message = MessageUtil.transferToMessage(processData);
        } catch (Exception e) {
            LinkLogger.e(TAG, "onReceiveData can't rebuild " + processData, e);
            return;
        }
        // Any Request whose action has this prefix is handled here, including ones other than the
        // two known actions; Notifications and Responses with the prefix are dispatched as usual.
        // A null message is dropped.
        if (message instanceof Request && message.getAction() != null
                && message.getAction().startsWith("ACTION_DEVICE_INNER_")) {
            onInnerRequest((Request) message);
        } else if (message != null) {
            dispatch(message);
        }
    }

    /**
     * Responses go to the response receivers at once; Requests and Notifications to the data
     * receivers on the callback executor, in order.
     */
    public void dispatch(final Message message) {
        // Responses are delivered on the calling thread, before this method returns.
        if (message instanceof Response) {
            for (IResponseReceiver receiver : responseReceivers) {
                receiver.onReceiveData((Response) message);
            }
            return;
        }
        ExecutorCache.getInstance().getCallbackExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // The list is read when the task runs, so a receiver registered after submission
                // but before running still gets the message.
                for (IDataReceiver receiver : dataReceivers) {
                    if (message instanceof Request) {
                        receiver.onReceiveRequest((Request) message);
                    } else {
                        receiver.onReceiveNotification((Notification) message);
                    }
                }
            }
        });
    }

    /**
     * Every inner request gets a reply: SUCCESS, or NO_ACTION_OP for an unknown action or sub
     * data. The reply copies the seqId, action and RemoteInfo, so it goes back to the sender and
     * names the request it answers.
     */
    private void onInnerRequest(Request request) {
        ErrorCode result = ErrorCode.SUCCESS;
        if (ACTION_INNER_REQUEST.equals(request.getAction())) {
            if (request.getSubData() instanceof AssembleModel) {
                onAssembleModel(request, (AssembleModel) request.getSubData());
            } else if (request.getSubData() instanceof TaskEndRequest) {
                onTaskEnd((TaskEndRequest) request.getSubData());
            } else {
                result = ErrorCode.NO_ACTION_OP;
            }
        } else if (!ACTION_INNER_DISCONNECT.equals(request.getAction())) {
            result = ErrorCode.NO_ACTION_OP;
        }
        // This is sent only after the handling above has returned, which may already include
        // dispatching a finished message.
        InnerClientImp.getInstance().sendResponse(new Response.Builder().code(result.getCode())
                .action(request.getAction()).seqId(request.getSeqId()).remoteInfo(request.getRemoteInfo())
                .build());
    }

    /**
     * Each file's listener finishes the whole message's task (model.taskId), not the file's own. A
     * failed file is only logged, so its task stays in receivings until a TaskEndRequest with a
     * non-zero action removes it. A second model with the same taskId replaces the first.
     */
    private void onAssembleModel(Request request, AssembleModel model) {
        Receiving receiving = new Receiving();
        receiving.announce = request;
        receiving.model = model;
        // isEnd set means no files follow, so the tryFinish below dispatches straight away.
        receiving.ended = model.isEnd;
        if (model.taskProcessFiles != null) {
            for (ProcessFile file : model.taskProcessFiles) {
                FileManager.getInstance().createProcessFile(file.taskId).onFileTransferListener =
                        new OnFileTransferListener() {
                            @Override
                            public void onSuccess(ProcessFile processFile) {
                                tryFinish(model.taskId);
                            }

                            @Override
                            public void onFail(ProcessFile processFile, ErrorCode errorCode) {
                                LinkLogger.e(TAG, "receive file failed:" + processFile + "," + errorCode);
                            }
                        };
            }
        }
        // The model is stored before tryFinish so that tryFinish can find it, even when it is
        // already complete.
        receivings.put(model.taskId, receiving);
        tryFinish(model.taskId);
    }

    /**
     * Action 0 marks the sender as done. Any other action discards the task and its file entries
     * without dispatching anything.
     */
    private void onTaskEnd(TaskEndRequest endRequest) {
        Receiving receiving = receivings.get(endRequest.taskId);
        // A task id that is unknown or already finished is ignored.
        if (receiving == null) {
            LinkLogger.w(TAG, "onTaskEnd no task:" + endRequest.taskId);
            return;
        }
        if (endRequest.action == 0) {
            receiving.ended = true;
            tryFinish(endRequest.taskId);
            return;
        }
        receivings.remove(endRequest.taskId);
        if (receiving.model.taskProcessFiles != null) {
            for (ProcessFile file : receiving.model.taskProcessFiles) {
                FileManager.getInstance().removeProcessFile(file.taskId);
            }
        }
    }

    /**
     * Hands the message on once the sender has ended it and every file is written; each file field
     * of its sub data then names the received file.
     */
    private synchronized void tryFinish(String taskId) {
        // This is synchronized because file listeners and inner requests can call it from
        // different threads; the check, removal and dispatch run together, so a later caller finds
        // nothing and each message goes out once.
        Receiving receiving = receivings.get(taskId);
        // Until the TaskEndRequest comes, the message is held even if all its files are written.
        if (receiving == null || !receiving.ended) {
            return;
        }
        AssembleModel model = receiving.model;
        if (model.taskProcessFiles != null) {
            for (ProcessFile file : model.taskProcessFiles) {
                // While any file is not yet written, the message waits; that file's onSuccess
                // calls back in later.
                if (FileManager.getInstance().createProcessFile(file.taskId).file == null) {
                    return;
                }
            }
        }
        // The task is removed before the rebuild, so if the rebuild fails it is not retried and
        // the message is lost.
        receivings.remove(taskId);
        ProcessData processData = new ProcessData();
        processData.type = model.type;
        processData.code = model.code;
        processData.seqId = model.seqId;
        processData.action = model.action;
        // The origin comes from the device the announcing inner request arrived from.
        processData.originDeviceId = receiving.announce.getRemoteInfo().getDeviceId();
        processData.originServiceId = receiving.announce.getRemoteInfo().getServiceId();
        processData.dataParams = model.stringData;
        processData.className = model.className;
        processData.subData = model.data;
        try {
            Message message = MessageUtil.transferToMessage(processData);
            // Files are matched by taskId between the rebuilt sub data and the received entries.
            // For a sub data with two file fields, each of its ProcessFiles gets the received
            // file, local path and size, and the FileManager entry is then released.
            for (ProcessFile file : PackUtil.findFiles(message.getSubData())) {
                ProcessFile received = FileManager.getInstance().createProcessFile(file.taskId);
                file.file = received.file;
                file.localPath = received.localPath;
                file.fileSize = received.fileSize;
                FileManager.getInstance().removeProcessFile(file.taskId);
            }
            dispatch(message);
        } catch (Exception e) {
            LinkLogger.e(TAG, "tryFinish can't rebuild " + taskId, e);
        }
    }
}
