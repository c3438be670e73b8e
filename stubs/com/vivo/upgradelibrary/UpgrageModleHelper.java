package com.vivo.upgradelibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vivo.upgradelibrary.common.bean.Identifier;
import com.vivo.upgradelibrary.common.interfaces.OnUpgradeQueryListener;
import com.vivo.upgradelibrary.upmode.appdialog.AppUpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's upgrade library (its upgrade server can't be had). A query is answered
 * on the main thread from a local catalog, the file upgrade_catalog.properties in the app's files
 * directory, which names the newest version (versionCode, versionName): an update is needed only
 * when that code is above the installed one, and there is none without a catalog. A download is
 * only logged.
 */
public final class UpgrageModleHelper {
    public static final String CATALOG = "upgrade_catalog.properties";
    private static final UpgrageModleHelper INSTANCE = new UpgrageModleHelper();
    private Context context;

    private UpgrageModleHelper() {
    }

    public static UpgrageModleHelper getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Identifier identifier) {
        this.context = context.getApplicationContext();
        Log.i("UpgradeLibrary", "initialize: vaid=" + identifier.getVaid());
    }

    public void doQueryProgress(UpgradeConfigure configure, OnUpgradeQueryListener listener, Object exitCallback) {
        AppUpdateInfo info = query();
        new Handler(Looper.getMainLooper()).post(() -> listener.onUpgradeQueryResult(info));
    }

    private AppUpdateInfo query() {
        AppUpdateInfo info = new AppUpdateInfo();
        if (context == null) {
            return info;
        }
        File catalog = new File(context.getFilesDir(), CATALOG);
        if (!catalog.isFile()) {
            return info;
        }
        Properties newest = new Properties();
        try (InputStream in = new FileInputStream(catalog)) {
            newest.load(in);
            PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.vercode = Integer.parseInt(newest.getProperty("versionCode", "0").trim());
            info.vername = newest.getProperty("versionName");
            info.needUpdate = info.vercode > installed.getLongVersionCode();
        } catch (IOException | RuntimeException | android.content.pm.PackageManager.NameNotFoundException e) {
            Log.w("UpgradeLibrary", "catalog unreadable: " + e);
            info.needUpdate = false;
        }
        return info;
    }

    public void doDownloadProgress(AppUpdateInfo info) {
        if (info != null && info.needUpdate) {
            Log.i("UpgradeLibrary", "download offered: " + info.vername);
        }
    }
}
