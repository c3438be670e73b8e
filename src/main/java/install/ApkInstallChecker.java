package install;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;

/**
 * Checks that this app is installed whole before it starts: the package manager knows it, it is
 * enabled and runs on this SDK, and the two parts everything else hangs on are installed with it,
 * the widget provider and the data provider.
 */
public final class ApkInstallChecker {
    private static final String WIDGET_PROVIDER = "com.vivo.videowidgetmix.VideoWidgetMixProvider";
    private static final String DATA_AUTHORITY = "com.vivo.videowidgetmix.provider";

    private ApkInstallChecker() {
    }

    public static boolean checkInstall(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            ApplicationInfo app = info.applicationInfo;
            if (app == null || !app.enabled || Build.VERSION.SDK_INT < app.minSdkVersion) {
                return false;
            }
            ProviderInfo provider = pm.resolveContentProvider(DATA_AUTHORITY, 0);
            if (provider == null || !context.getPackageName().equals(provider.packageName) || info.receivers == null) {
                return false;
            }
            for (ActivityInfo receiver : info.receivers) {
                if (WIDGET_PROVIDER.equals(receiver.name)) {
                    return receiver.enabled;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
