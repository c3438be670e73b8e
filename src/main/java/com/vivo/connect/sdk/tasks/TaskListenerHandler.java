/*
 * Holds pending TaskListener wrappers in a lazily created queue and notifies them of a task,
 * removing each as it is notified so it fires once. The dispatching flag lets one drain loop run
 * at a time; a concurrent or nested dispatch returns at once, and the running loop picks up
 * listeners added meanwhile because it polls until the queue is empty.
 */
package com.vivo.connect.sdk.tasks;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.vivo.connect.logger.EasyLog;
import com.vivo.connect.tasks.Task;
import com.vivo.connect.tasks.TaskListener;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 *  调用相应的Listener
 */
public final class TaskListenerHandler<TResult> {

    public static final String TAG = "TaskListenerHandlerTAG";
    @GuardedBy(value = "mLock")
    public Queue<TaskListener<TResult>> listeners;

    @GuardedBy(value = "mLock")
    public boolean dispatching;

    public Object lock = new Object();

    public TaskListenerHandler() {
    }

    public void addListener(@NonNull TaskListener<TResult> listener) {
        synchronized (lock) {
            if(listeners == null) {
                listeners = new ArrayDeque<>();
            }
            listeners.add(listener);
        }
    }

    public void dispatch(@NonNull Task<TResult> task) {
        TaskListener<TResult> listener;
        synchronized (lock) {
            EasyLog.d(TAG, "taskListeners is null:" + (listeners == null));
            // With no listener ever added the queue is still null and there is nothing to notify.
            if(listeners == null || dispatching) {
                return;
            }
            dispatching = true;
        }

        while(true) {
            synchronized (lock) {
                listener = listeners.poll();
                if (listener == null) {
                    EasyLog.d(TAG, "listener is null.");
                    dispatching = false;
                    return;
                }
                // Runs under the lock; the wrappers only check their listener and hand a runnable
                // to their executor.
                listener.onComplete(task);
            }
        }
    }
}
