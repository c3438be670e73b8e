/*
 * Runs on the failure wrapper's executor and passes the task's exception to its OnFailureListener.
 */
package com.vivo.connect.sdk.tasks;

import com.vivo.connect.logger.EasyLog;
import com.vivo.connect.tasks.Task;

public class OnFailureRunnable<TResult> implements Runnable {

    public FailureListenerWrapper<TResult> wrapper;

    public Task<TResult> task;

    public static final String TAG = "OnFailureRunnableTAG";

    public OnFailureRunnable(FailureListenerWrapper wrapper, Task<TResult> task) {
        this.wrapper = wrapper;
        this.task = task;
    }

    @Override
    public void run() {
        // Rechecks the listener under the wrapper's lock so a cancel after posting wins; errors
        // thrown by the listener are caught and logged.
        synchronized (wrapper.getLock()) {
            if (wrapper.getListener() != null) {
                try {
                    // Only the exception reaches the listener, not the task or its error code.
                    wrapper.getListener().onFailure(task.getException());
                } catch (Exception e) {
                    EasyLog.e(TAG, "call onFailure error:" + e.toString());
                }
            }
        }
    }
}
