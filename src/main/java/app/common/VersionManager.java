/*
 * Reads this app's version name once, when the instance is built, and uses it to tag trace
 * reports. traceJumpEvent reports a jump to another app together with that app's version and the
 * intent's data string.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.trace.TraceEventBuilder;

public class VersionManager {

    private volatile static VersionManager instance;
    private String versionName;

    /**
     * A null context leaves versionName null, and that null then goes into every report.
     */
    public VersionManager(Context context) {
        if (null != context) {
            versionName = readVersionName(context);
        }
    }

    /**
     * Later calls return the same instance, whatever context they pass.
     */
    public static VersionManager getInstance(Context context) {
        if (null == instance) {
            instance = new VersionManager(context);
        }
        return instance;
    }

    /**
     * Returns "" when the package lookup fails.
     */
    private String readVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName()
                    .trim(), PackageManager.GET_GIDS);
            version = packageInfo.versionName;
            VideoWidgetLog.logDebug("FFPMManager", "versionName = " + version);
        } catch (Exception e) {
            VideoWidgetLog.logError("FFPMManager", "getVersionName e = " + e.getMessage());
        }
        return version;
    }

    /**
     * Param 1 is the jump type, param 2 is the version of the intent's target package, and param 3
     * is the intent's data string. Any exception, including one from a null intent, is logged and
     * swallowed, so reporting never fails the caller.
     */
    public void traceJumpEvent(String type, Context context, Intent intent) {
        try {
            String appVersion = WidgetUtil.getVersionNameFromPkgName(context, intent.getPackage());
            String params = intent.getDataString();

            TraceEventBuilder builder = new TraceEventBuilder(10115,
                    versionName, 1, 1);
            builder.setModuleId("10115_1").setSubModuleId("10115_1_1")
                    .putParam(1, type).putParam(2, appVersion).putParam(3, params).report();

            VideoWidgetLog.logInfo("FFPMManager", "traceJumpEvent " + "reason" + " = " + type);
        } catch (Exception e) {
            VideoWidgetLog.logError("FFPMManager", "jump wrong :" + e.getMessage());
        }

    }
}
