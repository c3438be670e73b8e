/*
 * Stores widget flags and counters in SharedPreferences. Every typed getter and setter first
 * resolves a preferences file through getPrefs, returning the default or doing nothing when no
 * context is available. The named helpers below bind fixed keys in the video_widget_mix_sp file.
 * Writes use apply, so later reads in the same process see the new value at once while the disk
 * write happens in the background.
 */
package app.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("unused")
public class WidgetPrefs {
  private static final String VIDEO_WIDGET_MIX_SP = "video_widget_mix_sp";

  // 读取布尔参数
  public static boolean getBoolean(Context context, String preferenceFileName, String key, boolean defaultValue) {
    SharedPreferences prefs = getPrefs(context, preferenceFileName);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getBoolean(key, defaultValue);
  }

  // 读取长整型
  public static long getLong(Context context, String preferenceFileName, String key, long defaultValue) {
    SharedPreferences prefs = getPrefs(context, preferenceFileName);
    if (prefs == null) {
      return defaultValue;
    }
    return prefs.getLong(key, defaultValue);
  }

  public static void putBoolean(Context context, String preferenceFileName, String key, boolean value) {
    SharedPreferences prefs = getPrefs(context, preferenceFileName);
    if (prefs == null) {
      return;
    }
    prefs.edit().putBoolean(key, value).apply();
  }

  // 设置长整型
  public static void putLong(Context context, String preferenceFileName, String key, long value) {
    SharedPreferences prefs = getPrefs(context, preferenceFileName);
    if (prefs == null) {
      return;
    }
    prefs.edit().putLong(key, value).apply();
  }

  /**
   * An Application is used as is; any other context is swapped for its application context, and if
   * that is null the callers fall back to their default or skip the write.
   */
  private static SharedPreferences getPrefs(Context context, String preferenceFileName) {
    if (context == null) {
      return null;
    }
    // 使用Application的Context
    Context applicationContext =
        (context instanceof Application) ? context : context.getApplicationContext();
    if (applicationContext == null) {
      return null;
    }
    return applicationContext.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
  }

  /**
   * 用户是否勾选了协议
   */
  public static boolean isPermissionStatementAgreed(Context context) {
    return getBoolean(context, VIDEO_WIDGET_MIX_SP, "permission_statement_agree", false);
  }

  /**
   * 用户勾选了协议
   */
  public static void setPermissionStatementAgreed(Context context) {
    putBoolean(context, VIDEO_WIDGET_MIX_SP, "permission_statement_agree", true);
  }

  /**
   * 协议弹窗只显示一次
   */
  public static boolean isPermissionStatementShown(Context context) {
    // Unset flags read as false, so each show-once flag counts as not yet shown until its setter
    // writes true; these setters never write false back.
    return getBoolean(context, VIDEO_WIDGET_MIX_SP, "permission_statement_showed", false);
  }

  /**
   * 协议弹窗只显示一次
   */
  public static void setPermissionStatementShown(Context context) {
    putBoolean(context, VIDEO_WIDGET_MIX_SP, "permission_statement_showed", true);
  }

  /**
   * 调皮球气泡只提示一次
   */
  public static boolean isBubblesTipsShown(Context context) {
    return getBoolean(context, VIDEO_WIDGET_MIX_SP, "bubbles_tips_showed", false);
  }

  /**
   * 调皮球气泡只提示一次
   */
  public static void setBubblesTipsShown(Context context) {
    putBoolean(context, VIDEO_WIDGET_MIX_SP, "bubbles_tips_showed", true);
  }

  /**
   * 引导的上下滑动动效只显示一次
   */
  public static boolean isGuideScrollAnimShown(Context context) {
    return getBoolean(context, VIDEO_WIDGET_MIX_SP, "guide_scroll_anim_showed", false);
  }

  /**
   * 引导的上下滑动动效只显示一次
   */
  public static void setGuideScrollAnimShown(Context context) {
    putBoolean(context, VIDEO_WIDGET_MIX_SP, "guide_scroll_anim_showed", true);
  }

  /**
   * 用户是否点击了for开启盲盒
   */
  public static boolean isVideoBlindBoxSupported(Context context) {
    return getBoolean(context, VIDEO_WIDGET_MIX_SP, "video_blind_box_support", false);
  }

  /**
   * 标记用户是否点击了for开启盲盒
   */
  public static void setVideoBlindBoxSupported(Context context, boolean supported) {
    putBoolean(context, VIDEO_WIDGET_MIX_SP, "video_blind_box_support", supported);
  }

  /**
   * Mystery get time
   */
  public static long getMysteryShowTime(Context context) {
    // An unset show time reads as the current time, so a caller measuring elapsed time sees about
    // zero until setMysteryShowTime has stored a value.
    return getLong(context, VIDEO_WIDGET_MIX_SP, "mystery_show_time", System.currentTimeMillis());
  }

  public static void setMysteryShowTime(Context context) {
    putLong(context, VIDEO_WIDGET_MIX_SP, "mystery_show_time", System.currentTimeMillis());
  }

  /**
   * Mystery extract count
   */
  public static long getMysteryExtractCount(Context context) {
    // The count starts at 2 when unset, and resetMysteryExtractCount writes that same value back.
    return getLong(context, VIDEO_WIDGET_MIX_SP, "mystery_extract_count", 2);
  }

  public static void resetMysteryExtractCount(Context context) {
    putLong(context, VIDEO_WIDGET_MIX_SP, "mystery_extract_count", 2);
  }

  public static void decrementMysteryExtractCount(Context context) {
    // Reads and then writes the count: from the default 2, successive calls store 1, 0, -1 and so
    // on, since the value is not clamped.
    long count = getMysteryExtractCount(context);
    putLong(context, VIDEO_WIDGET_MIX_SP, "mystery_extract_count", --count);
  }

  /**
   * box switch status is on or off
   *
   * @param landingSwitchOn true-on, false-off
   */
  public static void setBoxSwitchState(Context context, Boolean landingSwitchOn) {
    // The Boolean is unboxed on the way to putBoolean, so passing null throws
    // NullPointerException.
    putBoolean(context, VIDEO_WIDGET_MIX_SP, "box_switch_state", landingSwitchOn);
  }

  public static boolean isBoxSwitchOn(Context context) {
    return getBoolean(context, VIDEO_WIDGET_MIX_SP, "box_switch_state", false);
  }
}
