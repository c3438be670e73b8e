/*
 * Wraps reflective access to hidden platform APIs. System property reads go through
 * invokeSystemProperties, which resolves the getter overload from the default value's type and
 * returns that default on any failure. registerReceiverCompat reads the receiver export flags
 * reflectively on Android 13 and later.
 */
package app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * 反射相关的能力
 */
public class ReflectionUnit {
  private static final String TAG = "ReflectionUnit";

  /**
   * The default is boxed as an Integer, so the (String, int) getter overload is looked up and its
   * result is unboxed.
   */
  public static int getSystemInt(String key, int defaultValue) {
    return (Integer) invokeSystemProperties("getInt", key, defaultValue);
  }

  /*
   * 系统方法反射调用
   */
  public static Method getAccessibleMethod(Class<?> clazz, String methodName,
      Class<?>... parameterTypes) throws Exception {
    Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
    method.setAccessible(true);
    return method;
  }

  public static Object invokeSystemProperties(String methodName, String key,
      Object defaultValue) {
    try {
      Class<?> propertiesClass = Class.forName("android.os.SystemProperties");
      // An Integer default selects an int second parameter; any other default, including null,
      // selects String, so getSystemString with a null default still looks up the (String, String)
      // overload.
      Object result =
          getAccessibleMethod(propertiesClass, methodName, String.class,
              defaultValue instanceof Integer ? int.class : String.class).invoke(null, key, defaultValue);
      return result;
    } catch (Exception e) {
      VideoWidgetLog.logWarning(TAG, "getSystemProperties exception, e = " + e);
      return defaultValue;
    }
  }

  public static String getSystemString(String key, String defaultValue) {
    return (String) invokeSystemProperties("get", key, defaultValue);
  }

  // 调用静态方法
  public static Object invokeStatic(Class clazz, String methodName,
      Object... args) throws Exception {
    // Parameter types come from each argument's runtime class, so the target must declare exactly
    // those classes: an Integer argument does not match an int parameter, and a null argument
    // throws. Empty or null args leave argTypes null, which looks up a method with no parameters.
    Class[] argTypes = null;
    if ((args != null) && (args.length > 0)) {
      argTypes = new Class[args.length];
      int i = 0;
      int j = args.length;
      while (i < j) {
        argTypes[i] = args[i].getClass();
        i += 1;
      }
    }

    Method method = clazz.getDeclaredMethod(methodName, argTypes);
    method.setAccessible(true);
    return method.invoke(null, args);
  }

  // 注册广播，Android 13及以上需指定是否导出
  public static void registerReceiverCompat(Context context, BroadcastReceiver receiver,
      IntentFilter filter, String broadcastPermission, boolean isExport) {
    if (context == null) {
      return;
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Class<?> context_class = Class.forName("android.content.Context");
        if (isExport) {
          int exportFlag =
              context_class.getField("RECEIVER_EXPORTED").getInt(null);
          context.registerReceiver(receiver, filter, broadcastPermission, null, exportFlag);
        } else {
          int not_exportFlag =
              context_class.getField("RECEIVER_NOT_EXPORTED").getInt(null);
          context.registerReceiver(receiver, filter, broadcastPermission, null, not_exportFlag);
        }
      } else {
        // Below Android 13 the four-argument overload with a null scheduler Handler is used, and
        // it takes no export flag.
        context.registerReceiver(receiver, filter, broadcastPermission, null);
      }
    } catch (Exception e) {
      VideoWidgetLog.logDebug(TAG, "register exception." + e.getMessage());
    }
  }
}
