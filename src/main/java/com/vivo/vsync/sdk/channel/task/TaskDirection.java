/*
 * Which way a task moves data; FileSendTask always reports SEND.
 */
package com.vivo.vsync.sdk.channel.task;

public enum TaskDirection {
    SEND,
    RECEIVE
}
