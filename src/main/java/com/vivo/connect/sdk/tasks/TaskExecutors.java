/*
 * Provides a shared Executor that runs each submitted Runnable later on the Android main thread by
 * posting it to a Handler bound to the main Looper.
 */
package com.vivo.connect.sdk.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 *  线程切换执行类，将任务切换到主线程执行，主要用于操作完成后的回调操作
 */
public class TaskExecutors {
    public static final Executor MAIN_THREAD_EXECUTOR = new MainThreadExecutor();

    public static final class MainThreadExecutor implements Executor {
        public final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public final void execute(@NonNull Runnable command) {
            this.handler.post(command);
        }
    }
}
