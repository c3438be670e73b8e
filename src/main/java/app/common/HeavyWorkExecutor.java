/*
 * Runs posted work off the UI thread on one HandlerThread that is started at maximum priority
 * during class initialization. Every runnable goes to the same looper, so tasks run one at a time
 * in the order they were posted.
 */
package app.common;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 耗时任务，不想阻塞UI线程的逻辑该单例异步执行
 */
public class HeavyWorkExecutor {
  private static final HandlerThread thread = new HandlerThread("HeavyWorkThread");
  // 子线程使用
  private static final Handler handler;
  private static HeavyWorkExecutor instance;

  static {
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public static HeavyWorkExecutor getInstance() {
    if (instance == null) {
      instance = new HeavyWorkExecutor();
    }
    return instance;
  }

  private HeavyWorkExecutor() {
  }

  public boolean post(Runnable runnable) {
    return handler.post(runnable);
  }
}
