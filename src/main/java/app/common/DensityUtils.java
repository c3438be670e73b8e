/*
 * Looks up the display's factory density through hidden window manager methods and applies it as
 * an override configuration, so that a context ignores a user-changed display size.
 * getInitialDisplayDensity does the reflective lookup, createDefaultConfiguration puts the result
 * into a fresh Configuration, and applyDefaultDensity installs that Configuration on a
 * ContextThemeWrapper.
 */
package app.common;

import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.lang.reflect.Method;

public class DensityUtils {

    public static Configuration createDefaultConfiguration() {
        Configuration config = new Configuration();
        // Display 0 is queried. When the lookup gives -1, densityDpi keeps the value from new
        // Configuration().
        int defaultDensity = getInitialDisplayDensity(0);
        if (defaultDensity != -1 && (config.densityDpi != defaultDensity)) {
            config.densityDpi = defaultDensity;
        }
        return config;
    }

    public static void applyDefaultDensity(ContextThemeWrapper c) {
        if (c == null) {
            return;
        }
        try {
            // applyOverrideConfiguration must run before the wrapper's resources are first used. A
            // later call throws, and the error is only logged.
            c.applyOverrideConfiguration(createDefaultConfiguration());
        } catch (Exception e) {
            VideoWidgetLog.logError("DensityUtils", "disabledDisplayDpiChange error=" + e.getMessage());
        }
    }

    /**
     * 获取出厂密度
     *
     * @param displayId 显示 id
     * @return dpi 值
     */
    public static int getInitialDisplayDensity(int displayId) {
        try {
            Class<?> clazz = Class.forName("android.view.WindowManagerGlobal");
            Method getWindowManagerService = clazz.getMethod("getWindowManagerService");
            getWindowManagerService.setAccessible(true);
            // getWindowManagerService is static, so the object passed to invoke is ignored.
            Object iWindowManager = getWindowManagerService.invoke(clazz);
            if (iWindowManager == null) {
                return -1;
            }
            Method getInitialDisplayDensity = iWindowManager.getClass().getMethod("getInitialDisplayDensity", int.class);
            getInitialDisplayDensity.setAccessible(true);
            Object density = getInitialDisplayDensity.invoke(iWindowManager, displayId);
            // Every failure, whether a missing class or method, a null service or an exception,
            // ends in -1, which callers treat as "no density known".
            return density != null ? (int) density : -1;
        } catch (Exception e) {
            VideoWidgetLog.logError("DensityUtils", "getDefaultDisplayDensity = " + e.getMessage());
        }
        return -1;
    }
}
