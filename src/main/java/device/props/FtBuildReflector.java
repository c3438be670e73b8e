/*
 * Looks up the platform class android.os.FtBuild and three of its getters once, by reflection in a
 * static initializer, and stores them in public static fields. getOsVersion invokes the cached
 * OS-version getter with a null receiver, which means a static call, and falls back to "unknown".
 */
package device.props;

import android.annotation.TargetApi;

import app.errlog.AppLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FtBuildReflector {

    public static Class<?> FT_BUILD_CLASS;
    public static Method ROM_VERSION_METHOD;
    public static Method OS_NAME_METHOD;
    public static Method OS_VERSION_METHOD;

    static {
        try {
            FT_BUILD_CLASS = Class.forName("android.os.FtBuild");
        } catch (ClassNotFoundException e2) {
            AppLogger.debug("FtBuild", "ClassNotFound FtFeature");
        }

        // Each getter is looked up in its own try block, so one missing method leaves only its own
        // field null. When the class itself is absent, all three fields stay null.
        if (FT_BUILD_CLASS != null) {
            try {
                ROM_VERSION_METHOD = FT_BUILD_CLASS.getDeclaredMethod("getRomVersion");
            } catch (NoSuchMethodException e2) {
                AppLogger.debug("FtBuild", "NoSuchMethod : getRomVersion");
            }
            try {
                OS_NAME_METHOD = FT_BUILD_CLASS.getDeclaredMethod("getOsName");
            } catch (NoSuchMethodException e2) {
                AppLogger.debug("FtBuild", "NoSuchMethod : getOsName");
            }
            try {
                OS_VERSION_METHOD = FT_BUILD_CLASS.getDeclaredMethod("getOsVersion");
            } catch (NoSuchMethodException e2) {
                AppLogger.debug("FtBuild", "NoSuchMethod : getOsVersion");
            }
        }
    }
    @TargetApi(30)
    public static String getOsVersion() {
        // Returns "unknown" when the getter was not found or the call throws. The cast passes
        // through whatever the getter returns, including null.
        String ret = "unknown";
        if (OS_VERSION_METHOD != null) {
            try {
                ret = (String) OS_VERSION_METHOD.invoke(null);
            } catch (IllegalAccessException | InvocationTargetException e) {
                AppLogger.debug("FtBuild", "e = " + e);
            }
        }
        return ret;
    }
}
