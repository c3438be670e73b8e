/*
 * Receives the exception of a Task that failed, on the main thread.
 */
package com.vivo.connect.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
