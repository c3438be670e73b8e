/*
 * Reads typed extras from an Intent and launches activities without letting failures escape to the
 * caller. getIntentExtra picks the typed getter from the runtime class of the default value.
 * startActivitySafely delegates to startActivityWithBundle, which absorbs only SecurityException;
 * other launch errors are traced and logged one level up.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class IntentUtils {
  private static final String TAG = "IntentUtils";

  /*
   * 获得跳转过来的Intent的参数
   */
  public static <T> T getIntentExtra(@NonNull Intent intent, @NonNull String key,
      @Nullable T defaultValue) {
    Object objectResult = null;
    try {
      if (defaultValue instanceof Boolean) {
        objectResult =
            defaultValue == null || intent == null ? false : intent.getBooleanExtra(key, (Boolean) defaultValue);
      } else if (defaultValue instanceof Integer) {
        objectResult = intent.getIntExtra(key, (Integer) defaultValue);
      } else if (defaultValue instanceof Long) {
        objectResult = intent.getLongExtra(key, (Long) defaultValue);
      } else if (defaultValue instanceof Float) {
        objectResult = intent.getFloatExtra(key, (Float) defaultValue);
      } else if (defaultValue instanceof Short) {
        objectResult = intent.getShortExtra(key, (Short) defaultValue);
      } else if (defaultValue instanceof Character) {
        objectResult = intent.getCharExtra(key, (Character) defaultValue);
      } else if (defaultValue instanceof Byte) {
        objectResult = intent.getByteExtra(key, (Byte) defaultValue);
      } else {
        objectResult = intent.getStringExtra(key);
      }
    } catch (Exception e) {
      VideoWidgetLog.logException(TAG, e.getMessage(), e);
    }

    @SuppressWarnings("unchecked")
    T result = (T) objectResult;
    return result;
  }

  // 包装intent
  private static boolean startActivityWithBundle(Context context, Intent intent, Bundle options) {
    try {
      context.startActivity(intent, options);
      return true;
    } catch (SecurityException e) {
      VideoWidgetLog.logException(TAG, "Tips does not have the permission to launch " + "intent=" + intent, e);
    }
    return false;
  }

  /**
   * Starts an Activity given an Intent.
   */
  public static boolean startActivitySafely(Context context, Intent intent) {
    if (intent == null) {
      return false;
    }
    boolean success = false;
    // Returns false when the intent is null or when any launch error occurs; exceptions other than
    // SecurityException reach this catch, where the jump event is reported before logging.
    try {
      success = startActivityWithBundle(context, intent, null);
    } catch (Exception e) {
      VersionManager.getInstance(context).traceJumpEvent(e.getMessage(), context, intent);
      VideoWidgetLog.logException(TAG, "Unable to launch intent=" + intent, e);
    }

    return success;
  }
}
