/*
 * Keeps one process-wide model that wires system broadcasts, widget click broadcasts and the video
 * hand-off setting to the widget manager and the hand-over manager. The constructor loads the
 * widget's item arrays from resources, starts both managers, subscribes to the hand-off setting
 * and registers four receivers, so building the model brings the whole widget back end up.
 * Screen-off and user-present events coordinate through one delayed handler message that drops the
 * current hand-off device. release() tears this down and clears the singleton, so the next
 * getInstance() call builds a fresh model.
 */
package com.vivo.videowidgetmix;

import app.common.IntentUtils;
import app.common.ReflectionUnit;
import app.common.VideoWidgetLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.vivo.handoff.appsdk.tools.HandOffSettingTools;
import com.vivo.unifyconfig.UnifyConfig;

import java.lang.ref.WeakReference;

import app.mystery.WidgetInitializer;
import app.widget.HandOverManager;
import app.widget.VideoMixManager;

public class VideoWidgetModel {
    private final String TAG = "VideoWidgetModel";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * model whose constructor has not finished.
     */
    private static volatile VideoWidgetModel sInstance;
    private static final Object sLock = new Object();

    private StatusBroadcastReceiver screenStatusReceiver;
    private StatusBroadcastReceiver packageStatusReceiver;
    private RefreshBroadcastReceiver refreshReceiver;
    private MysteryBroadcastReceiver mysteryReceiver;
    private boolean receiversRegistered = false;
    /**
     * Created in a field initializer through Handler's no-looper constructor, so it is bound to
     * the looper of the thread that first calls getInstance.
     */
    private final ModelHandler handler = new ModelHandler(this);
    private VideoMixManager widgetManager;
    private HandOverManager dataManager;
    /**
     * Item types, ids, titles and icon URLs come from four separate resource arrays and are read
     * as parallel arrays by position.
     */
    private final String[] itemTypes;
    private final int[] itemIds;
    private final String[] itemTitles;

    private final String[] iconUrls;
    /**
     * Written by the settings observer after construction, so isHandOffEnabled reflects the latest
     * setting rather than the value read at startup.
     */
    private boolean handOffEnabled;
    private HandOffSettingTools.HandOffDisposable handOffDisposable;
    private Context appContext;

    /**
     * Only the first caller's context is used; later calls return the existing model whatever
     * context they pass.
     */
    public static VideoWidgetModel getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new VideoWidgetModel(context);
                }
            }

        }
        return sInstance;
    }

    public String[] getItemTypes() {
        return itemTypes;
    }

    public int[] getItemIds() {
        return itemIds;
    }

    public String[] getItemTitles() {
        return itemTitles;
    }

    /** The icon URL of each app, in getItemIds() order. */
    public String[] getIconUrls() {
        return iconUrls;
    }

    /**
     * The order matters: the resource arrays and managers are set up before registerReceivers runs
     * last, so no broadcast can reach a receiver that would touch a null widgetManager.
     */
    private VideoWidgetModel(Context context) {
        this.screenStatusReceiver = new StatusBroadcastReceiver();
        this.packageStatusReceiver = new StatusBroadcastReceiver();
        this.refreshReceiver = new RefreshBroadcastReceiver();
        this.mysteryReceiver = new MysteryBroadcastReceiver();
        this.appContext = context.getApplicationContext();
        this.itemTitles = this.appContext.getResources().getStringArray(R.array.app_widget_title_cn);
        this.itemIds = this.appContext.getResources().getIntArray(R.array.app_provider_id);
        this.itemTypes = this.appContext.getResources().getStringArray(R.array.app_item_type_cn);
        this.iconUrls = this.appContext.getResources().getStringArray(R.array.app_icon_url);
        this.widgetManager = VideoMixManager.getInstance(context);
        // A failure to observe the setting is only logged, and handOffDisposable then stays null,
        // which release() checks before disposing.
        try {
            this.handOffDisposable = HandOffSettingTools.observerVideoEnable(context, new VideoSettingsContentObserver(null));
        }catch (Exception e){
            VideoWidgetLog.logError(TAG,"observerVideoEnable excepiton: e = "+ e.getMessage());
        }
        // The initial value is read once here; later changes arrive through
        // VideoSettingsContentObserver.onChange.
        this.handOffEnabled = HandOffSettingTools.isVideoHandoffEnable(context);
        VideoWidgetLog.logDebug(TAG, "VideoWidgetModel construct mIsHandOffSettingOn = " + handOffEnabled);
        this.dataManager = HandOverManager.getInstance(context);
        this.dataManager.registerReceiver();
        new WidgetInitializer(appContext).restartTask();
        widgetManager.initData();
        UnifyConfig.getInstance(appContext).registerUpdateReceiver();
        registerReceivers();
    }


    public boolean isHandOffEnabled() {
        return handOffEnabled;
    }

    public VideoMixManager getWidgetManager() {
        return widgetManager;
    }

    /**
     * Holds the model weakly, so a message still queued does not keep the model alive after
     * release; a cleared reference makes handleMessage do nothing.
     */
    private static final class ModelHandler extends Handler {

        private final WeakReference<VideoWidgetModel> modelRef;

        public ModelHandler(VideoWidgetModel videoWidgetModel) {
            modelRef = new WeakReference<VideoWidgetModel>(videoWidgetModel);
        }

        @Override
        public void handleMessage(Message msg) {
            if (modelRef == null) {
                return;
            }
            VideoWidgetModel videoWidgetModel = modelRef.get();
            if (videoWidgetModel == null) {
                return;
            }
            switch (msg.what) {
                // posted with a delay after the screen turns off
                case 1000: {
                    if (videoWidgetModel.dataManager != null) {
                        videoWidgetModel.dataManager.disconnectNowDevice();
                    }
                }
                break;
                default:
                    break;
            }
        }
    }


    /**
     * Callback contract for model listeners; onStateChanged carries both the previous and the new
     * hand-off flag so a listener can tell which way the setting changed.
     */
    public interface VideoWidgetCallback {
        void onAction(String actionName);

        void onStateChanged(String stateName, boolean oldHandOff, boolean handOffEnabled);

        void onDataRefresh(String stateName);
    }

    /**
     * One class serves two registered instances, one for screen events and one for package events,
     * and both dispatch on the action string alone.
     */
    public class StatusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            VideoWidgetLog.logDebug(TAG, "StatusBroadcastReceiver: onReceive action = " + action);
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case Intent.ACTION_USER_PRESENT: {
                    widgetManager.pollConnectService();
                    // Cancels a pending disconnect, so unlocking within the delay keeps the
                    // current hand-off device connected.
                    handler.removeMessages(1000);
                }
                break;

                case Intent.ACTION_SCREEN_OFF: {
                    // Example: the screen goes off at 0 s; an unlock at 3 s removes message 1000
                    // and nothing is disconnected, while an unlock at 6 s comes after
                    // disconnectNowDevice has already run.
                    long delyTime = 5000L;
                    handler.sendEmptyMessageDelayed(1000, delyTime);
                }
                break;
                case Intent.ACTION_PACKAGE_ADDED:
                    widgetManager.onPackageAdded(intent);
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    widgetManager.onPackageUninstalled(intent);
                    break;
                // Cleared data is handed to onPackageRemoved, while a real uninstall goes to
                // onPackageUninstalled.
                case Intent.ACTION_PACKAGE_DATA_CLEARED:
                    widgetManager.onPackageRemoved(intent);
                    break;
                default:
                    break;
            }
        }
    }

    public class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0, so a bare REFRESH_CLICK intent takes the manual-refresh
            // branch with item type 0 and cp id 0.
            int currentItemType = IntentUtils.getIntentExtra(intent, "refresh_click_current_itemtype", 0).intValue();
            int currentCpId = IntentUtils.getIntentExtra(intent, "refresh_click_current_cpid", 0).intValue();
            VideoWidgetLog.logDebug(TAG, "RefreshBroadcastReceiver: onReceive ," +
                    "currentItemType = " + currentItemType + " ," +
                    "currentCpId = " + currentCpId);

            // item type -200 is refreshed separately from the regular items
            if (currentItemType == -200) {
                widgetManager.requestMysteryData(true);
            } else {
                widgetManager.manualRefresh();
                // The refresh is requested before the clicked item is recorded as the current one
                // to show.
                widgetManager.getRepository().setCurrentShow(currentCpId, currentItemType);
            }
        }
    }

    /**
     * Guarded by receiversRegistered so that repeated calls do not register the same receiver
     * objects twice.
     */
    public void registerReceivers() {
        if (!receiversRegistered) {

            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

            appContext.registerReceiver(screenStatusReceiver, screenFilter);

            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
            // Package broadcasts carry a package: data URI, and a filter without this scheme would
            // not match them.
            packageFilter.addDataScheme("package");
            appContext.registerReceiver(packageStatusReceiver, packageFilter);

            IntentFilter refreshFilter = new IntentFilter();
            refreshFilter.addAction("com.vivo.videowidgetmix.REFRESH_CLICK");
            // The two click actions are registered through ReflectionUnit.registerReceiverCompat
            // with a null permission, while the screen and package receivers use the plain Context
            // call.
            ReflectionUnit.registerReceiverCompat(appContext, refreshReceiver, refreshFilter, null, true);

            IntentFilter mysteryFilter = new IntentFilter();
            mysteryFilter.addAction("com.vivo.videowidgetmix.MYSTERY_CLICK");
            ReflectionUnit.registerReceiverCompat(appContext, mysteryReceiver, mysteryFilter, null, true);

            receiversRegistered = true;
        }

    }

    /**
     * Reacts to changes in the video hand-off setting and keeps handOffEnabled in step with it.
     */
    private final class VideoSettingsContentObserver extends ContentObserver {
        public VideoSettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handOffEnabled = HandOffSettingTools.isVideoHandoffEnable(appContext);
            VideoWidgetLog.logDebug(TAG, "VideoSettingsContentObserver onChange: selfChange = " + selfChange + " mIsHandOffSettingOn = " + handOffEnabled);
            // Only turning the setting off has side effects: every hand-off entry in the
            // repository is deleted and the hand-over callbacks are cleared, while turning it on
            // just updates the flag.
            if (!handOffEnabled) {
                widgetManager.getRepository().deleteAllHandOffBySetting();
                HandOverManager.getInstance(appContext).clearCallbacks();
            }
        }
    }

    /**
     * Unregisters receivers first so no broadcast reaches the managers while they are being
     * destroyed, then disposes of the setting observer and shuts down both managers.
     */
    public void release() {
        unregisterReceivers();
        if (handOffDisposable != null && appContext != null) {
            handOffDisposable.dispose(appContext);
        }
        widgetManager.destroy();
        if (dataManager != null) {
            dataManager.unregisterReceiver();
        }
        // Cleared before the application is notified, so a getInstance call made from
        // onModelReleased builds a new model instead of returning this released one.
        sInstance = null;
        VideoMixApplication.getInstance().onModelReleased();
    }


    /**
     * Unregisters all four receivers together, since registerReceivers registers them as one group
     * behind the same flag.
     */
    public void unregisterReceivers() {
        if (receiversRegistered) {
            appContext.unregisterReceiver(screenStatusReceiver);
            appContext.unregisterReceiver(packageStatusReceiver);
            appContext.unregisterReceiver(refreshReceiver);
            appContext.unregisterReceiver(mysteryReceiver);
        }
    }

    /**
     * Handles MYSTERY_CLICK broadcasts; both extras default to false when missing.
     */
    private class MysteryBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isFromExtract = IntentUtils.getIntentExtra(intent, "mystery_click_is_from_extract", false).booleanValue();
            boolean isPushCloseData = IntentUtils.getIntentExtra(intent, "mystery_click_is_push_close_data", false).booleanValue();
            VideoWidgetLog.logDebug(TAG, "MysteryBroadcastReceiver: onReceive, isFromExtract: " + isFromExtract +
                    " isPushCloseData: " + isPushCloseData);
            // The push-close flag takes precedence: when it is set, isFromExtract is ignored and
            // no query is made.
            if (isPushCloseData) {
                widgetManager.pushMysteryCloseCard(true);
            } else {
                widgetManager.queryMystery(false, isFromExtract);
            }
        }
    }

}
