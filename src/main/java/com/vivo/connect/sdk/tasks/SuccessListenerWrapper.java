/*
 * Adapts an OnSuccessListener to the TaskListener interface, forwarding only successful tasks
 * through an OnSuccessRunnable on the given executor. The listener field is the cancel switch:
 * cancel sets it to null, onComplete will not post while it is null, and the runnable checks it
 * again before calling.
 */
package com.vivo.connect.sdk.tasks;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.connect.tasks.Task;
import com.vivo.connect.tasks.TaskListener;

import java.util.concurrent.Executor;

public class SuccessListenerWrapper<TResult> implements TaskListener<TResult> {

    public final Executor executor;

    @GuardedBy(value = "mLock")
    public OnSuccessListener<? super TResult> listener;

    public final Object lock = new Object();

    public Object getLock() {
        return lock;
    }

    public OnSuccessListener<? super TResult> getListener() {
        return listener;
    }

    public SuccessListenerWrapper(@NonNull Executor executor, @NonNull OnSuccessListener<? super TResult> listener) {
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
        // Failed or canceled tasks are dropped silently; since the handler removes each wrapper
        // after one notification, this wrapper is not called again.
        if (task.isSuccessful()) {
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
                executor.execute(new OnSuccessRunnable<>(this, task));
            }
        }
    }
}
