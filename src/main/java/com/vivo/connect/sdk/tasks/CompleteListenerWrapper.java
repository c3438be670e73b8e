/*
 * Adapts an OnCompleteListener to the TaskListener interface so a task can notify it on a chosen
 * executor whatever the outcome. onComplete posts an OnCompleteRunnable, which rechecks the
 * listener under the same lock, so cancel stops delivery both before posting and between posting
 * and running.
 */
package com.vivo.connect.sdk.tasks;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.vivo.connect.tasks.OnCompleteListener;
import com.vivo.connect.tasks.Task;
import com.vivo.connect.tasks.TaskListener;

import java.util.concurrent.Executor;

/**
 * 包装回调监听Listener
 *
 */
public class CompleteListenerWrapper<TResult> implements TaskListener<TResult> {


    public final Executor executor;

    @GuardedBy(value = "mLock")
    public OnCompleteListener<TResult> listener;

    public final Object lock = new Object();

    public Object getLock() {
        return lock;
    }

    public OnCompleteListener<TResult> getListener() {
        return listener;
    }

    public CompleteListenerWrapper(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void cancel() {
        synchronized (lock) {
            // Clearing the reference is the whole cancellation mechanism; onComplete and the
            // posted runnable both test it for null.
            listener = null;
        }
    }

    @Override
    public void onComplete(@NonNull Task<TResult> task) {
        synchronized (lock) {
            if (listener == null) {
                return;
            }
            executor.execute(new OnCompleteRunnable<>(this, task));
        }
    }
}
