/*
 * Runs request and response exchanges over the ChannelCore singleton. The first use of the lazily
 * built singleton registers it with ChannelCore as both the response receiver and the data
 * receiver. callSync puts a WrapRequest in messageCache under its seqId, sends the request on a
 * cached thread pool and waits on that request's lock. onReceiveData finds the entry by the
 * reply's seqId, stores the reply and wakes the waiter. callAsync runs callSync on the same pool
 * and hands the result to a callback, and notify sends one-way messages in order on a single
 * thread.
 */
package com.vivo.vsync.sdk.channel.inner;

import com.vivo.vsync.sdk.Callback;
import com.vivo.vsync.sdk.ErrorCode;
import com.vivo.vsync.sdk.IClient;
import com.vivo.vsync.sdk.IDataReceiver;
import com.vivo.vsync.sdk.IResponseReceiver;
import com.vivo.vsync.sdk.LinkLogger;
import com.vivo.vsync.sdk.channel.ChannelCore;
import com.vivo.vsync.sdk.channel.WrapRequest;
import com.vivo.vsync.sdk.data.Notification;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;
import com.vivo.vsync.sdk.util.MessageUtil;
import com.vivo.vsync.sdk.util.SeqGeneratorUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * inner use , not for user.
 */
public class InnerClientImp implements IClient, IResponseReceiver, IDataReceiver {
    private static final String TAG = "InnerClientImp";
    private ExecutorService mTaskExecutor = Executors.newCachedThreadPool();
    private ExecutorService mSingleExecutor = Executors.newSingleThreadExecutor();

    /**
     * The holder class delays building the instance, and with it the receiver registration, until
     * getInstance is first called.
     */
    public static class SingletonInstance {
        private static InnerClientImp instance = new
                InnerClientImp();

        private SingletonInstance() {
        }
    }

    public static InnerClientImp getInstance() {
        return SingletonInstance.instance;
    }

    private InnerClientImp() {
        ChannelCore.getInstance().registerResponseReceiver(this);
        ChannelCore.getInstance().registerDataReceiver(this);
    }

    /**
     * Holds pending requests keyed by seqId. An entry is removed when its response reaches
     * onReceiveData, or when the call task finishes.
     */
    private ConcurrentHashMap<String, WrapRequest> messageCache = new
            ConcurrentHashMap<>();

    @Override
    public void callAsync(final Request request, final Callback callback) {
        // callSync sets a new seqId on the same request, so the one set here is replaced before
        // sending.
        String seqId = SeqGeneratorUtils.getInstance().genSeqId();
        request.setSeqId(seqId);
        LinkLogger.d(TAG, " callAsync:" + request);
        mTaskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                LinkLogger.d(TAG, " callAsync call");
                Response response = callSync(request);
                // A null callback still sends the request; the result is simply not delivered.
                if (callback != null) {
                    LinkLogger.d(TAG, " callAsync onResponse:" + response);
                    callback.onResponse(response);
                }
            }
        });
    }

    @Override
    public Response callSync(final Request request) {
        String seqId = SeqGeneratorUtils.getInstance().genSeqId();
        request.setSeqId(seqId);
        LinkLogger.d(TAG, " callSync:" + request);
        Future<Response> future = mTaskExecutor.submit(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                WrapRequest wrapRequest = new WrapRequest();
                wrapRequest.wrapRequest(request);
                // The entry goes in before sending, so a fast reply can already find it in
                // onReceiveData.
                messageCache.put(wrapRequest.seqId, wrapRequest);
                ErrorCode errorCode = ChannelCore.getInstance().sendMsgData(request.getRemoteInfo
                        (), MessageUtil.transferToProcessData(request));
                if (errorCode != ErrorCode.SUCCESS) {
                    // On a send failure the send error code becomes the response, and no reply is
                    // waited for.
                    wrapRequest.response = new Response.Builder().code(errorCode.getCode()).
                            action(request.getAction()).seqId(request.getSeqId()).build();
                    synchronized (wrapRequest.getLock()) {
                        wrapRequest.getLock().notifyAll();
                    }
                } else {
                    synchronized (wrapRequest.getLock()) {
                        // Waits at most getTimeout() milliseconds, and a timeout of 0 waits with
                        // no limit. A reply that came before this point is not waited for. If no
                        // reply comes, response stays null.
                        if (wrapRequest.response == null) {
                            wrapRequest.getLock().wait(request.getTimeout());
                        }
                    }
                }
                // Removed here as well, because a timed-out or failed request never reaches the
                // removal in onReceiveData.
                messageCache.remove(wrapRequest.seqId);
                return wrapRequest.response;
            }
        });

        Response response = null;
        synchronized (Thread.currentThread()) {
            try {
                // Blocks the caller until the pooled task returns, so callSync lasts as long as
                // the send plus the wait.
                response = future.get();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure of the task, including an interrupted wait, is reported as
                // DEVICE_DATA_TIMEOUT.
                response = MessageUtil.responseError(request, ErrorCode.DEVICE_DATA_TIMEOUT);
            }
        }
        // A null here means the wait ended without a reply, so callers get a timeout response in
        // place of null.
        if (response == null) {
            LinkLogger.e(TAG, " callSync response == null:" + request.getSeqId());
            response = MessageUtil.responseError(request,
                    ErrorCode.DEVICE_DATA_TIMEOUT);
        }
        return response;
    }

    @Override
    public void notify(final Notification notification) {
        String seqId = SeqGeneratorUtils.getInstance().genSeqId();
        notification.setSeqId(seqId);
        LinkLogger.d(TAG, " notify:" + notification);
        // The single thread sends notifications one at a time, in submit order and apart from
        // callSync's pool.
        mSingleExecutor.submit(new Runnable() {
            @Override
            public void run() {
                LinkLogger.d(TAG, " call");
                try {
                    ChannelCore.getInstance().sendMsgData(notification.getRemoteInfo(),
                            MessageUtil.transferToProcessData(
                                    notification));
                } catch (Exception e) {
                    // A send error is printed and dropped, and notify gives the caller no result.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onReceiveData(Response response) {
        //do response
        String seqId = response.getSeqId();
        LinkLogger.d(TAG, " onReceiveData seqId:" + seqId);
        WrapRequest wrapRequest = messageCache.get(seqId);
        // A reply with no pending entry is logged and dropped, for example one that arrives after
        // its timeout removed the entry.
        if (wrapRequest == null) {
            LinkLogger.w(TAG, " onReceiveData wrapRequest = null");
            return;
        }
        messageCache.remove(seqId);
        // The response is stored before notifyAll, so the woken waiter returns it. If the waiter
        // has not yet reached its lock, its null check skips the wait.
        wrapRequest.response = response;
        synchronized (wrapRequest.getLock()) {
            LinkLogger.d(TAG, " cancel lock:" + wrapRequest.getLock());
            wrapRequest.getLock().notifyAll();
        }
    }

    @Override
    public void onReceiveRequest(Request request) {
        //do nothing
    }

    @Override
    public void onReceiveNotification(Notification notification) {
        //do nothing
    }

    /**
     * Sends on the calling thread, with no cache entry and no wait.
     */
    public void sendResponse(Response response) {
        ChannelCore.getInstance().sendMsgData(response.getRemoteInfo(),
                MessageUtil.transferToProcessData(
                        response));
    }
}
