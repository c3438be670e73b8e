/*
 * Starts as INIT; BaseTask's end calls set SUCCESS or FAIL, and FileSendTask.cancelTask sets
 * CANCEL.
 */
package com.vivo.vsync.sdk.channel.task;

public enum TaskState {
    INIT,
    SUCCESS,
    FAIL,
    CANCEL
}
