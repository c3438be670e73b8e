package com.vivo.vsync.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link's shared executors: init steps one after another, blocking tasks (connects, sends) in
 * a pool, and callbacks one after another off the caller's thread.
 */
public class ExecutorCache {
    private static final ExecutorCache INSTANCE = new ExecutorCache();

    private final ExecutorService initTask = Executors.newSingleThreadExecutor();
    private final ExecutorService taskExecutor = Executors.newCachedThreadPool();
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    public static ExecutorCache getInstance() {
        return INSTANCE;
    }

    public ExecutorService getInitTask() {
        return initTask;
    }

    public ExecutorService getTaskExecutor() {
        return taskExecutor;
    }

    public ExecutorService getCallbackExecutor() {
        return callbackExecutor;
    }
}
