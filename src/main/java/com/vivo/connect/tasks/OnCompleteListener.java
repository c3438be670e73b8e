/*
 * Receives the completed Task itself, to inspect its result or exception.
 */
package com.vivo.connect.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
