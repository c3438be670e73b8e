/*
 * Runs on the success wrapper's executor and passes the task's result to its OnSuccessListener,
 * logging whether a listener was still present.
 */
package com.vivo.connect.sdk.tasks;

import com.vivo.connect.logger.EasyLog;
import com.vivo.connect.tasks.Task;

public class OnSuccessRunnable<TResult> implements Runnable {

    public SuccessListenerWrapper<TResult> wrapper;

    public Task<TResult> task;

    public static final String TAG = "OnSuccessRunnableTAG";

    public OnSuccessRunnable(SuccessListenerWrapper<TResult> wrapper, Task<TResult> task) {
        this.wrapper = wrapper;
        this.task = task;
    }

    @Override
    public void run() {
        // The listener is reread under the wrapper's lock so a cancel after posting suppresses
        // delivery.
        synchronized (wrapper.getLock()) {
            EasyLog.d(TAG, "OnSuccessListener is null:" + (wrapper.getListener() == null));
            if (wrapper.getListener() != null) {
                try {
                    wrapper.getListener().onSuccess(task.getResult());
                    // getResult is read again here only for the log line; if the listener throws,
                    // this line is skipped.
                    EasyLog.d(TAG, "onSuccess called, result=" + task.getResult());
                } catch (Exception e) {
                    EasyLog.e(TAG, "call onSuccess error:" + e.toString());
                }
            }
        }
    }
}
