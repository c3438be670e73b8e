/*
 * Debounces taps and toasts with static timestamps. isRapidTap reports a call made within 1000 ms
 * of the previous one. showToast reuses one Toast built on the application context and skips a
 * repeat of the same text within 500 ms.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 防抖Toast逻辑
 */
public class ToastUtils {
  private static long lastClickTime;
  private static Toast toast;
  private static long lastShowTime;
  private static String lastMessage;

  public static boolean isRapidTap() {
    //获取当前系统的时间
    long nowTime = System.currentTimeMillis();
    //判断处理当前执行的时间是否小于设置的最短时间 如果小于就说明是快速点击
    if (nowTime - lastClickTime < 1000) {
      lastClickTime = System.currentTimeMillis();
      return true;
    }
    lastClickTime = System.currentTimeMillis();
    return false;
  }

  public static void showToast(Context context, String msg) {
    // 500毫秒内的重复弹出相同内容，提供防抖
    if (System.currentTimeMillis() - lastShowTime < 500 && TextUtils.equals(msg, lastMessage)) {
      // A skipped repeat still restarts the window, so the same text sent every 400 ms stays
      // suppressed until a gap of 500 ms occurs.
      lastShowTime = System.currentTimeMillis();
      return;
    }

    if (toast == null) {
      if (context == null || context.getApplicationContext() == null) {
        return;
      }
      toast = Toast.makeText(context.getApplicationContext(), msg,
          Toast.LENGTH_SHORT);
    } else {
      toast.setText(msg);
    }
    toast.show();
    lastMessage = msg;
    lastShowTime = System.currentTimeMillis();
  }
}
