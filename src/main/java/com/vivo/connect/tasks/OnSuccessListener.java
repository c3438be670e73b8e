/*
 * Receives a successful Task's result; per Task's contract, on the main thread.
 */
package com.vivo.connect.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
