/*
 * Maps the current configuration font scale to a 1-based level by comparing it with a table of
 * scale thresholds. getSystemFontScales builds that table once from a semicolon-separated system
 * property, read through getSystemProperty's reflection. If that fails, it uses a fixed
 * seven-entry table, and either table is cached in a static field for every later call.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;

import java.lang.reflect.Method;

public class FontSizeUtils {
  private static float[] levels = null;

  public static int getFontSizeLevel(Context context) {
    if (context == null) {
      return 3;
    }
    float f = context.getResources().getConfiguration().fontScale;
    float[] fontScales = getSystemFontScales();
    // Returns the index of the first threshold the scale does not exceed, plus one: with the
    // fallback table a scale of 1.15 fails 1.121 and passes 1.251, giving 5. The 0.001 margin lets
    // a scale equal to an entry match it, and a null context or a scale above every entry gives 3.
    for (int i = 0; i < fontScales.length; i++) {
      if (f < fontScales[i] + 0.001f) {
        return i + 1;
      }
    }
    return 3;
  }

  public static float[] getSystemFontScales() {
    if (levels != null) {
      return levels;
    }
    try {
      String sysLevelStr = getSystemProperty("persist.vivo.font_size_level");
      VideoWidgetLog.logDebug("FontSizeUtils", "getSysLevel: " + sysLevelStr);
      if (sysLevelStr != null) {
        String[] split = sysLevelStr.split(";");
        levels = new float[split.length];
        for (int i = 0; i < split.length; i++) {
          levels[i] = Float.parseFloat(split[i]);
        }
        return levels;
      }
    } catch (Exception e) {
      VideoWidgetLog.logError("FontSizeUtils", "getSysLevel error=" + e.getMessage());
    }
    // Reached when the property read returns null or when parsing any element throws, so one bad
    // element discards the whole property.
    float[] floatList = {0.8f, 0.9f, 1.00f, 1.12f, 1.25f, 1.54f, 1.88f};
    levels = floatList;
    return floatList;
  }

  /**
   * get the system properties
   */
  public static String getSystemProperty(String key) {
    String value = null;
    try {
      @SuppressLint("PrivateApi")
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getDeclaredMethod("get", String.class);
      get.setAccessible(true);
      value = (String) (get.invoke(null, key));
    } catch (Exception e) {
      VideoWidgetLog.logError("FontSizeUtils", "getSystemProperties exception, e = " + e.getMessage());
    }
    return value;
  }
}
