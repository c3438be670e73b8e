package app.common;

import vivo.util.VLog;

/**
 * Log util for WidgetVideo
 */
public class VideoWidgetLog {

  /**
   * log by info level
   */
  public static void logInfo(String tag, String msg) {
    // Every tag gets the "VideoWidgetMix-" prefix, so all of this module's entries can be filtered
    // together.
    VLog.i("VideoWidgetMix-" + tag, msg);
  }

  /**
   * log by warning level
   */
  public static void logWarning(String tag, String msg) {
    VLog.w("VideoWidgetMix-" + tag, msg);
  }

  /**
   * log by error level
   */
  public static void logError(String tag, String msg) {
    VLog.e("VideoWidgetMix-" + tag, msg);
  }

  /**
   * log by debug level
   */
  public static void logDebug(String tag, String msg) {
    VLog.d("VideoWidgetMix-" + tag, msg);
  }

  /**
   * log by verbose level
   */
  public static void logVerbose(String tag, String msg) {
    VLog.v("VideoWidgetMix-" + tag, msg);
  }

  /**
   * log an exception by error level
   */
  public static void logException(String tag, String msg, Exception exception) {
    // Passes the exception so its stack trace is logged, unlike the message-only methods.
    VLog.e("VideoWidgetMix-" + tag, msg, exception);
  }

  public static void Logd(String tag, String msg) {
    logDebug(tag, msg);
  }

  public static void d(String tag, String msg) {
    logDebug(tag, msg);
  }

  public static void Loge(String tag, String msg) {
    logError(tag, msg);
  }
}
