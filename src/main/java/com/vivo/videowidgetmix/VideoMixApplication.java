/*
 * Application start-up for the widget app. It first verifies the install with ApkInstallChecker,
 * and if that fails it shows a toast, requests uninstallation of its own package and skips all
 * further setup. Otherwise it records the static instance, initialises tracking only after the
 * permission statement has been agreed, and registers the cloud-backup data handler and the VCode
 * report receiver. It then creates UnifyConfig and VideoWidgetModel and initialises the upgrade
 * helper. Static accessors hand out the instance, a lazily created Gson and the UnifyConfig, and
 * the UnifyConfig accessor depends on onCreate having stored the instance.
 */
package com.vivo.videowidgetmix;

import app.common.VideoWidgetLog;
import app.common.WidgetPrefs;
import install.ApkInstallChecker;
import videowidget.backup.VideoBackupHandler;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.bbk.cloud.backupsdk.open.BBKCloudBackupSDK;
import com.google.gson.Gson;
import com.vivo.identifier.IdentifierManager;
import com.vivo.unifyconfig.UnifyConfig;
import com.vivo.upgradelibrary.UpgrageModleHelper;
import com.vivo.upgradelibrary.common.bean.Identifier;
import com.vivo.vcode.TrackerConfig;
import com.vivo.vcodeimpl.identifier.IIdentifier;

public class VideoMixApplication extends Application {

    /**
     * Assigned directly in onCreate, or lazily by getUnifyConfig if that is called first.
     */
    private static UnifyConfig unifyConfig;

    /**
     * Set only after the install check passes, so it stays null on the uninstall path.
     */
    private static VideoMixApplication instance;

    private static volatile Gson gson;

    /**
     * Holds the model created in onCreate, and onModelReleased clears it.
     */
    private static VideoWidgetModel videoWidgetModel;

    /**
     * Created on the first call and reused after that.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * @return instance
     */
    public static VideoMixApplication getInstance() {
        return instance;
    }

    /**
     * get UnifyConfig
     *
     * @return unifyConfig
     */
    public static UnifyConfig getUnifyConfig() {
        // Depends on instance, which onCreate stores before anything else can run on the normal
        // path.
        if (unifyConfig == null) {
            unifyConfig = UnifyConfig.getInstance(instance);
        }
        return unifyConfig;
    }

    /**
     * The uninstall result is delivered through the PendingIntent's IntentSender. FLAG_IMMUTABLE
     * stops the receiver of that intent from filling in or changing its contents.
     */
    private void uninstallPackage(String packageName, Context context) {
        Intent resultIntent = new Intent(context, context.getClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_IMMUTABLE);
        PackageManager pm = context.getPackageManager();
        PackageInstaller mPackageInstaller = pm.getPackageInstaller();
        mPackageInstaller.uninstall(packageName, pendingIntent.getIntentSender());
    }

    /**
     * Called when the engine is released (the last widget removed); the next start builds a new one.
     */
    public void onModelReleased() {
        videoWidgetModel = null;
    }

    /**
     * init tracker
     */
    public void initTracker() {
        // Of all the identifiers, the tracker receives only the VAID; every other getter returns
        // null.
        TrackerConfig.init(getInstance(), false, new IIdentifier() {
            @Override
            public String getDid() {
                return null;
            }

            @Override
            public String getEmmcid() {
                return null;
            }

            @Override
            public String getAaid() {
                return null;
            }

            @Override
            public String getOaid() {
                return null;
            }

            @Override
            public String getGaid() {
                return null;
            }

            @Override
            public String getAsid() {
                return null;
            }

            @Override
            public String getVaid() {
                // The VAID is fetched from IdentifierManager on each call rather than cached.
                return IdentifierManager.getVAID(getApplicationContext());
            }

            @Override
            public String getSN() {
                return null;
            }

            @Override
            public String getGuid() {
                return null;
            }
        });
    }

    @Override
    public void onCreate() {
        VideoWidgetLog.logDebug("VideoMixApplication", "application onCreate:");
        super.onCreate();
        // The install check runs before instance is set, so a failed install leaves all static
        // state empty.
        boolean isNeedUninstall = !ApkInstallChecker.checkInstall(this);
        VideoWidgetLog.logDebug("VideoMixApplication", "ApkInstall isNeedUninstall = " + isNeedUninstall);
        if (isNeedUninstall) {
            Toast.makeText(this, getString(R.string.install_failure), Toast.LENGTH_SHORT)
                    .show();
            uninstallPackage("com.vivo.videowidgetmix", this);
            // Returning here skips receiver registration, model creation and tracker setup
            // entirely.
            return;
        }
        // Only the first onCreate stores the instance.
        if (instance == null) {
            instance = this;
        }
        // Without the stored agreement, the tracker is not initialised during start-up.
        if (WidgetPrefs.isPermissionStatementAgreed(this)) {
            initTracker();
        }
        VideoBackupHandler videoBackupHandler = new VideoBackupHandler(this);
        BBKCloudBackupSDK.getInstance().registerDataHandler(videoBackupHandler);
        // Registered at app start; the register call in the provider's onEnabled is then a no-op
        // because of the receiver's flag.
        VCodeReportInfoBroadReceiver.register(this);
        // Replaces any UnifyConfig that getUnifyConfig created lazily earlier.
        unifyConfig = UnifyConfig.getInstance(getApplicationContext());
        videoWidgetModel = VideoWidgetModel.getInstance(this);
        // Unlike the tracker's identifier, this one returns empty strings rather than null for sn
        // and guid.
        UpgrageModleHelper.getInstance().initialize(this, new Identifier() {
            @Override
            public String getVaid() {
                return IdentifierManager.getVAID(getApplicationContext());
            }

            @Override
            public String getSn() {
                return "";
            }

            @Override
            public String getGuid() {
                return "";
            }
        });
    }
}
