/*
 * Implements a one-shot Task whose outcome is a result, an exception with an error code, or
 * cancellation, stored under a single lock. Each setter that records an outcome marks the task
 * complete and then asks the TaskListenerHandler to dispatch, which notifies and removes every
 * registered wrapper. Listeners added after completion are dispatched at once through
 * notifyIfComplete, so registering late does not lose callbacks. The public add methods default to
 * the main-thread executor.
 */
package com.vivo.connect.sdk.tasks;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;

import com.vivo.connect.logger.EasyLog;
import com.vivo.connect.tasks.OnCompleteListener;
import com.vivo.connect.tasks.OnFailureListener;
import com.vivo.connect.tasks.OnSuccessListener;
import com.vivo.connect.tasks.Task;
import com.vivo.connect.utils.Preconditions;

import java.util.concurrent.Executor;

/**
 * @desc :  Task的实现类，{@link com.vivo.connect.tasks.Task}
 */
public final class TaskImpl<TResult> extends Task<TResult> {


    public static final String TAG = "TaskTag";

    public final Object lock = new Object();
    /**
     * Queue of wrappers; the handler notifies each one once and then drops it.
     */
    public final TaskListenerHandler<TResult> listeners = new TaskListenerHandler<TResult>();
    /**
     * Set by the first setResult, setException or trySetCanceled; later calls to those methods see
     * it and change nothing.
     */
    public boolean complete;
    public TResult result;
    public Exception exception;
    public int errorCode;
    public volatile boolean canceled;

    @GuardedBy(value = "mLock")
    private boolean isCanceledLocked() {
        if (canceled) {
            EasyLog.e(TAG, "checkCancel: Task is already canceled.");
        }
        return canceled;
    }

    /**
     * True while no outcome has been recorded; logs when a second completion is attempted.
     */
    private boolean isNotComplete() {
        if (complete) {
            EasyLog.e(TAG, "checkNotComplete: Task is already complete");
        }
        return !complete;
    }

    private boolean isTaskComplete() {
        if (!complete) {
            EasyLog.e(TAG, "isTaskComplete: Task is not yet complete");
        }
        return complete;
    }

    /**
     * Dispatches while holding the task lock, so no setter can mark the task complete between this
     * check and the dispatch.
     */
    private void notifyIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            } else {
                listeners.dispatch(this);
            }
        }
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isSuccessful() {
        // For example, after setException(e, 5) this is false while isComplete is true and
        // getErrorCode returns 5.
        return complete && !canceled && exception == null;
    }

    public void setResult(TResult result) {
        synchronized (lock) {
            EasyLog.e(TAG, "Set result:" + result);
            if (isNotComplete()) {
                complete = true;
                this.result = result;
            } else {
                // A second result is ignored and logged with a stack trace; listeners are not
                // notified again.
                EasyLog.e(TAG, "TaskImpl setResultT:" + result, new Exception());
                return;
            }
        }
        listeners.dispatch(this);
    }

    /**
     * Unlike the other setters this writes the flag without checking and dispatches even when the
     * value is false; each wrapper then decides from isSuccessful and isCanceled what to deliver.
     */
    public void setComplete(boolean complete) {
        synchronized (lock) {
            this.complete = complete;
        }
        listeners.dispatch(this);
    }

    /**
     * Returns false and changes nothing if an outcome was already recorded; otherwise sets both
     * flags, so isSuccessful becomes false and only complete listeners receive the task.
     */
    public boolean trySetCanceled() {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            canceled = true;
        }
        listeners.dispatch(this);
        return true;
    }

    public void setException(@NonNull Exception e, int errorCode) {
        Preconditions.checkNotNull(e, "Exception must not be null");
        EasyLog.e(TAG, "Set exception:" + e.getMessage());
        synchronized (lock) {
            if (isNotComplete()) {
                this.complete = true;
                this.exception = e;
                this.errorCode = errorCode;
            } else {
                EasyLog.e(TAG, "setException:Task is already complete");
                return;
            }
        }
        listeners.dispatch(this);
    }


    /**
     * Registering first and then checking completion means a listener added after the task
     * finished is still notified once.
     */
    public Task<TResult> addListener(Executor executor, OnCompleteListener<TResult> listener) {
        listeners.addListener(new CompleteListenerWrapper<TResult>(executor, listener));
        notifyIfComplete();
        return this;
    }

    public Task<TResult> addListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        listeners.addListener(new SuccessListenerWrapper<TResult>(executor, listener));
        notifyIfComplete();
        return this;
    }

    public Task<TResult> addListener(Executor executor, OnFailureListener listener) {
        listeners.addListener(new FailureListenerWrapper<TResult>(executor, listener));
        notifyIfComplete();
        return this;
    }

    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return addListener(TaskExecutors.MAIN_THREAD_EXECUTOR, listener);
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addListener(TaskExecutors.MAIN_THREAD_EXECUTOR, listener);
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addListener(TaskExecutors.MAIN_THREAD_EXECUTOR, listener);
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            // Reading early or after cancel is only logged with a stack trace; the stored value,
            // possibly null, is still returned.
            if (!isTaskComplete() || isCanceledLocked()) {
                EasyLog.e(TAG, "TaskImpl getResult:" + result, new Exception());
            }
            return result;
        }
    }

    @Override
    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public int getErrorCode() {
        synchronized (lock) {
            return errorCode;
        }
    }

}
