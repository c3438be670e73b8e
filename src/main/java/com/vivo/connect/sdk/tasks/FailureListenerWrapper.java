/*
 * Adapts an OnFailureListener to the TaskListener interface, delivering only tasks that ended
 * neither successfully nor canceled. Delivery runs through an OnFailureRunnable on the given
 * executor, and cancel clears the listener so pending or later deliveries are dropped.
 */
package com.vivo.connect.sdk.tasks;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.connect.tasks.Task;
import com.vivo.connect.tasks.TaskListener;

import java.util.concurrent.Executor;

public class FailureListenerWrapper<TResult> implements TaskListener<TResult> {

    public final Executor executor;

    @GuardedBy(value = "mLock")
    public OnFailureListener listener;

    public final Object lock = new Object();

    public Object getLock() {
        return lock;
    }

    public OnFailureListener getListener() {
        return listener;
    }

    public FailureListenerWrapper(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void cancel() {
        synchronized (lock) {
            listener = null;
        }
    }

    @Override
    public void onComplete(@NonNull Task<TResult> task) {
        // A canceled task is also not successful, so the second test is what keeps cancellation
        // from reaching onFailure; this check runs before the lock is taken.
        if (task.isSuccessful() || task.isCanceled()) {
            return;
        }
        synchronized (lock) {
            if (listener == null) {
                return;
            }
            executor.execute(new OnFailureRunnable<>(this, task));
        }
    }
}
