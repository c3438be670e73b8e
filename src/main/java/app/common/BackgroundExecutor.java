/*
 * Runs posted tasks on one background HandlerThread that is started at maximum priority when the
 * class loads. Tasks run one at a time, in the order they were posted. post returns false if the
 * thread's looper is quitting.
 */
package app.common;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundExecutor {

    private static final HandlerThread workThread = new HandlerThread("CommonWorkThread");
    private static BackgroundExecutor instance;
    private static final Handler workHandler;
    static {
        workThread.setPriority(Thread.MAX_PRIORITY);
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    private BackgroundExecutor() {
    }

    public static BackgroundExecutor getInstance() {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
        return instance;
    }

    public boolean post(Runnable r) {
        return workHandler.post(r);
    }

}
