/*
 * Reads the OS version through reflection, falling back to the ROM version, and compares it
 * numerically with a threshold.
 */
package app.common;

import android.os.FtBuild;
import android.text.TextUtils;

public class VersionUtil {

    /**
     * Return os version
     * @return os version string, if it cannot be read return romVersion
     */
    public static String getOsVersion() {
        String osVersion = "";
        try {
            // Any exception from the reflective call switches to
            // String.valueOf(FtBuild.getRomVersion()).
            osVersion = (String) ReflectionUnit.invokeStatic(FtBuild.class, "getOsVersion");
        } catch (Exception e) {
            VideoWidgetLog.logError("VersionUtil", "getOsVersion exception " + e.getMessage());
            osVersion = String.valueOf(FtBuild.getRomVersion());
        }
        return osVersion;
    }

    /**
     * 判断当前版本是否不低于指定的版本号，例如当前是4.1，调用方法isOsVersionAtLeast(3.0f)会返回true
     *
     * @param version 3.0 / 4.0 / 5.0 / ...
     * @return 如果当前版本比传入的大，则返回true
     */
    public static boolean isOsVersionAtLeast(float version) {
        String osVersion = getOsVersion();
    
        if (TextUtils.isEmpty(osVersion)) {
            return false;
        }
        try {
            float currentVersion = Float.parseFloat(osVersion);
            // The 0.01 margin lets an equal version pass: 4.0 > 3.99 is true. A string such as
            // "4.1.2" fails to parse and gives false.
            return currentVersion > version - 0.01;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
