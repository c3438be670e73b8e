/*
 * Reads facts about the calling app from PackageManager (package name, version code, system flag
 * and a numeric id kept in manifest meta-data) and compares two hex strings to pick a master
 * device. All methods are static and share no state; getAppId depends on matchInt accepting only
 * plain digit strings, and isMasterDevice depends on hexToLong.
 */
package com.vivo.handoff.appsdk.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vivo.handoff.appsdk.util.StringBuilderFactory;

public final class AppSdkTools {
    private static final String APP_PACKAGE_KEY = "vivo.handoff.app.id";

    @Nullable
    public static String getAppId(@NonNull Context context) throws PackageManager.NameNotFoundException {
        Context applicationContext = context.getApplicationContext();
        PackageManager packageManager = applicationContext.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        ApplicationInfo appInfo = packageManager.getApplicationInfo(packageInfo.packageName, PackageManager.GET_META_DATA);
        // The value may be stored as any type, so it is turned into text and must be all digits:
        // 1234 gives "1234", while "12a" or "-5" gives -1 and the method returns null.
        if (appInfo.metaData != null && appInfo.metaData.containsKey(APP_PACKAGE_KEY)) {
            Object metaDataValue = appInfo.metaData.get(APP_PACKAGE_KEY);
            if (metaDataValue != null) {
                // A digit string beyond int range makes Integer.parseInt throw
                // NumberFormatException, which is not caught here.
                long appId = matchInt(String.valueOf(metaDataValue), -1);
                if (appId >= 0) {
                    return String.valueOf(appId);
                }
            }
        }
        return null;
    }

    /**
     * 通过系统 PKMS 获取指定 App 的包名
     *
     * @param context 上下文
     * @return App 包名
     */
    public static String getAppPackageName(Context context) {
        if (context == null) {
            // Callers get an empty string, not null, both for a null context and for a failed
            // lookup.
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        String appPkgName = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appPkgName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appPkgName;
    }

    /**
     * 通过系统 PKMS 获取 App 版本号
     *
     * @param context 上下文
     * @return 错误时返回 -1 正常则返回真实版本号
     */
    public static int getAppVersionCode(Context context) {
        if (context == null) {
            return -1;
        }

        PackageManager packageManager = context.getPackageManager();
        int versionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // This is the deprecated int versionCode, so a long version code is not read.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private static long hexToLong(String hexText) {
        if (TextUtils.isEmpty(hexText)) {
            return 0L;
        }
        // Only lowercase g to z are removed before parsing, so "0x1f" becomes "01f", which is 31;
        // uppercase G to Z, other symbols or more than 16 hex digits make parseLong throw.
        String hex = hexText.replaceAll("[g-z]", "");
        return Long.parseLong(hex, 16);
    }

    /**
     * 计算主设备
     *
     * @param a 待比较的十六进制码
     * @param b 被比较的十六进制码
     * @return true 则 a > b, false 则 a <= b
     */
    public static boolean isMasterDevice(String a, String b) {
        long aLong = hexToLong(a);
        long bLong = hexToLong(b);
        // Equal values return false, and a null or empty string counts as 0.
        return aLong > bLong;
    }

    /**
     * 判断App是否是系统App
     *
     * @param context 上下文
     * @return true表示是系统App，false表示不是系统App
     */
    public static boolean isSystemApp(Context context) {
        boolean isSystemApp = false;
        if (context != null) {
            // The FLAG_SYSTEM bit is tested on the given context's own application.
            isSystemApp = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) > 0;
        }
        return isSystemApp;
    }

    /**
     * 判断字符串位 Int 位数并转换
     *
     * @param str    待转换的字符串
     * @param defVal 失败返回默认值
     * @return 新的 int
     */
    private static int matchInt(String str, int defVal) {
        if (str != null) {
            // The pattern asks for exactly as many digits as the string's length, so any sign,
            // space or letter fails the match.
            boolean isMatches = str.matches(StringBuilderFactory.newBuilder("^[0-9]{").append(str.length()).append("}$").toString());
            if (isMatches) {
                return Integer.parseInt(str);
            }
        }
        return defVal;
    }
}
