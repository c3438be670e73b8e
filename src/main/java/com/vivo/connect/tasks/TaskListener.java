package com.vivo.connect.tasks;

/**
 * One listener registered on a task; called once when the task completes, unless canceled first.
 */
public interface TaskListener<TResult> {

    void cancel();

    void onComplete(Task<TResult> task);
}
