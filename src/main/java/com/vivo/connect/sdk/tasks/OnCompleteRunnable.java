/*
 * Runs on the wrapper's executor and hands the finished task to the wrapper's OnCompleteListener.
 */
package com.vivo.connect.sdk.tasks;

import com.vivo.connect.logger.EasyLog;
import com.vivo.connect.tasks.Task;

/**
 * Task Complete回调 Runnable
 *
 */
public class OnCompleteRunnable<TResult> implements Runnable {


    public CompleteListenerWrapper<TResult> wrapper;

    public Task<TResult> task;

    public static final String TAG = "OnCompleteRunnableTAG";

    public OnCompleteRunnable(CompleteListenerWrapper<TResult> wrapper, Task<TResult> task) {
        this.wrapper = wrapper;
        this.task = task;
    }

    @Override
    public void run() {
        // Rereading the listener under the wrapper's lock means a cancel that ran after posting
        // suppresses the call; listener exceptions are logged rather than thrown into the
        // executor's thread.
        synchronized (wrapper.getLock()) {
            if (wrapper.getListener() != null) {
                try {
                    wrapper.getListener().onComplete(task);
                } catch (Exception e) {
                    EasyLog.e(TAG, "onComplete call error:" + e.toString());
                }
            }
        }
    }
}
