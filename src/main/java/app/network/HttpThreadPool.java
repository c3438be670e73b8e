/*
 * Runs network tasks on one shared, lazily created thread pool. execute builds the pool on first
 * use and submits the task; the fallback passed on that first call is the one the rejection
 * handler keeps. When all threads are busy and the queue is full, the rejecting thread waits up to
 * 60 seconds for queue space and calls the fallback if the task still cannot be queued.
 */
package app.network;

import androidx.annotation.NonNull;

import com.vivo.vcodecommon.logcat.LogCtrl;
import com.vivo.vcodecommon.logcat.LogUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络线程池
 */
public class HttpThreadPool {
    /**
     * Created once under the class lock and then shared by every caller.
     */
    private static ThreadPoolExecutor executor;
    public interface ThreadPoolFallback{
        void onRejected();
    }
    private synchronized static ExecutorService getExecutor(ThreadPoolFallback fallback) {
        if(executor == null){
            // Core size is twice the CPU count, capped at 20, so 4 CPUs give 8 core threads.
            // Threads beyond the core are added only once 60 tasks are queued, up to 20 in all.
            executor = new ThreadPoolExecutor(Math.min(Runtime.getRuntime().availableProcessors() * 2, 20),
                    20 ,
                    60L,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(60),
                    new ThreadFactory() {
                        // Numbers threads from 1, giving names such as Network Dispatcher#1.
                        private final AtomicInteger counter = new AtomicInteger(1);
                        @Override
                        public Thread newThread(@NonNull Runnable r) {
                            Thread result = new Thread(r, "Network Dispatcher#" + counter.getAndIncrement());
                            // Set explicitly, so the thread does not inherit the daemon setting of
                            // the thread that created it.
                            result.setDaemon(false);
                            return result;
                        }
                    },
                    new RejectedExecutionHandler() {
                        @Override
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                            // Runs on the thread that called execute, and that thread blocks here
                            // while it waits.
                            try {
                                // this will block if the queue is full
                                boolean enqueued = executor.getQueue().offer(r, 60L, TimeUnit.SECONDS);
                                if (!enqueued && fallback != null) {
                                    LogUtil.d("HttpThreadPool","Timed Out while attempting to enqueue Task");
                                    fallback.onRejected();
                                }
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag for the caller before the task is
                                // reported as rejected.
                                Thread.currentThread().interrupt();
                                if(fallback != null) fallback.onRejected();
                                if(LogCtrl.isLogEnabled())
                                    LogUtil.d("HttpThreadPool","Task " + r.toString() +
                                        " rejected from " +
                                        e.toString());
                            }
                        }
                    });
        }
        return executor;
    }

    public static void execute(Runnable task, ThreadPoolFallback fallback){
        getExecutor(fallback).execute(task);
    }
}
