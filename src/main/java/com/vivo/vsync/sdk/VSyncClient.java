/*
 * Routes each message by whether PackUtil finds files in its sub data; a message without files
 * goes to InnerClientImp unchanged. With files, callSync blocks on a latch that a wrapped send
 * listener releases when the AssembleSendTask succeeds or fails. callAsync runs that same blocking
 * path on the task executor. A Notification with files is sent on the task executor, and nothing
 * waits for it.
 */
package com.vivo.vsync.sdk;

import com.vivo.vsync.sdk.channel.inner.InnerClientImp;
import com.vivo.vsync.sdk.channel.task.AssembleSendTask;
import com.vivo.vsync.sdk.channel.task.PackUtil;
import com.vivo.vsync.sdk.data.IMessageSendListener;
import com.vivo.vsync.sdk.data.Message;
import com.vivo.vsync.sdk.data.Notification;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;
import com.vivo.vsync.sdk.util.ExecutorCache;
import com.vivo.vsync.sdk.util.MessageUtil;
import com.vivo.vsync.sdk.util.SeqGeneratorUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The client that the app sends its messages with. A message whose sub data holds files goes as
 * an AssembleSendTask, and a Request of that kind is answered by the task's result; any other goes
 * straight through InnerClientImp.
 */
public class VSyncClient implements IClient {
    private static final String TAG = "VSyncClient";
    private static final VSyncClient INSTANCE = new VSyncClient();

    public static VSyncClient getInstance() {
        return INSTANCE;
    }

    @Override
    public void callAsync(final Request request, final Callback callback) {
        if (!hasFiles(request)) {
            InnerClientImp.getInstance().callAsync(request, callback);
            return;
        }
        // The blocking callSync runs on the task executor, so the caller returns at once; with a
        // null callback the Response is dropped.
        ExecutorCache.getInstance().getTaskExecutor().submit(new Runnable() {
            @Override
            public void run() {
                Response response = callSync(request);
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    @Override
    public Response callSync(Request request) {
        if (!hasFiles(request)) {
            return InnerClientImp.getInstance().callSync(request);
        }
        // The seqId is set before the task starts and replaces any seqId the caller set.
        request.setSeqId(SeqGeneratorUtils.getInstance().genSeqId());
        final IMessageSendListener listener = request.getMessageSendListener();
        // This stays DEVICE_DATA_TIMEOUT unless the wrapped listener reports first, so a wait that
        // runs out returns that code; the one-element array lets the anonymous listener write it.
        final ErrorCode[] result = {ErrorCode.DEVICE_DATA_TIMEOUT};
        final CountDownLatch latch = new CountDownLatch(1);
        // The caller's own listener is kept and still hears every event, each time after the
        // result is recorded.
        request.setMessageSendListener(new IMessageSendListener() {
            @Override
            public void onSendStart() {
                if (listener != null) {
                    listener.onSendStart();
                }
            }

            @Override
            public void onSendSuccess(long time) {
                result[0] = ErrorCode.SUCCESS;
                // The latch is released before the caller's listener runs, so the waiting thread
                // can wake without waiting for that listener.
                latch.countDown();
                if (listener != null) {
                    listener.onSendSuccess(time);
                }
            }

            @Override
            public void onSendFail(ErrorCode errorCode) {
                result[0] = errorCode;
                latch.countDown();
                if (listener != null) {
                    listener.onSendFail(errorCode);
                }
            }
        });
        new AssembleSendTask(request).execute();
        try {
            // A timeout of zero or less waits with no limit; with 5000, the wait lasts at most
            // five seconds and then returns DEVICE_DATA_TIMEOUT if no outcome came.
            if (request.getTimeout() > 0) {
                latch.await(request.getTimeout(), TimeUnit.MILLISECONDS);
            } else {
                latch.await();
            }
        } catch (InterruptedException e) {
            // On interruption the wait ends early, and the code recorded so far is returned, or
            // DEVICE_DATA_TIMEOUT if none was.
            LinkLogger.w(TAG, "callSync interrupted", e);
        }
        // The recorded code, SUCCESS included, becomes the Response that goes back to the caller.
        return MessageUtil.responseError(request, result[0]);
    }

    @Override
    public void notify(final Notification notification) {
        if (!hasFiles(notification)) {
            InnerClientImp.getInstance().notify(notification);
            return;
        }
        // The seqId is set here, on the caller's thread, before the task is queued.
        notification.setSeqId(SeqGeneratorUtils.getInstance().genSeqId());
        ExecutorCache.getInstance().getTaskExecutor().submit(new Runnable() {
            @Override
            public void run() {
                new AssembleSendTask(notification).execute();
            }
        });
    }

    /**
     * If PackUtil can't read the sub data's fields, the message counts as having no files and
     * takes the plain route.
     */
    private static boolean hasFiles(Message message) {
        try {
            return !PackUtil.findFiles(message.getSubData()).isEmpty();
        } catch (IllegalAccessException e) {
            return false;
        }
    }
}
