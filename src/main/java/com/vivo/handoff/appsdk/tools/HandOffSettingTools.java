package com.vivo.handoff.appsdk.tools;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.log.Logger;

/**
 * Reads and observes hand-off switches from the com.vivo.handoff.settings provider. Global
 * switches are under handoff_setting/<key> and per-app entries under handoff_app_setting/<id>.
 */
public final class HandOffSettingTools {
    public static final String LOG_TAG = "HandOffSettingTools";
    public static final String AUTHORITY = "com.vivo.handoff.settings";
    /**
     * vivo 接续 设置
     */
    public static final String SETTING_APP = "hoffsetting_app";
    /**
     * 内容同步 设置页面
     */
    public static final String SETTING_CONTENT_SYNC = "hoffsetting_content_syn";
    /**
     * 无线传输 设置页面
     */
    public static final String SETTING_WLAN_CONTENT_SYNC = "hoffsetting_wlan_content_syn";
    /**
     * 验证码内容同步 设置页面
     */
    public static final String SETTING_VERIFICATION_CODE_SYNC = "hoffsetting_verification_code_content_syn";
    /**
     * 跨设备查看 设置页面
     */
    public static final String SETTING_VIEW_ACROSS_DEVICES = "hoffsetting_view_across_devices";

    /**
     * 视频接续 设置
     */
    public static final String SETTING_VIDEO = "handoff_movie";

    public static final int ENABLED_VALUE = 1;
    // 功能开关
    public static final String COLUMN_ENABLE="enable";
    // 基础权限
    public static final String EXTRA_CONNECT_BASE_PERMISSION = "key_connect_base_permission";
    // 父项开关
    public static final String EXTRA_PARENT_ENABLE = "key_parent_enable";
    // 应用设置项
    public static final String APP_SETTING_URI = String.format("content://%s/handoff_app_setting", AUTHORITY);
    // 接续设置项
    public static final String SETTING_URI = String.format("content://%s/handoff_setting", AUTHORITY);
    // 接续设置页面 Action
    public static final String HAND_OFF_SETTING_PAGE_ACTION = "vivo.intent.action.ACTION_HANDOFF_SETTING";

    /**
     * 多 ContentObserver 的管理类
     */
    public static class HandOffCompositeDisposable {
        private final List<HandOffDisposable> mContentObserverDisposables = new ArrayList<>();
        private boolean isDisposable = false;

        /**
         * 添加需要取消监听的 需要监听的 ContentObserver
         *
         * @param disposable 需要监听的 ContentObserver
         */
        public void addDisposable(@NonNull HandOffDisposable disposable) {
            // Entries that are already disposed, or already held, are skipped. HandOffDisposable
            // does not override equals, so a duplicate means the same instance.
            if (!disposable.isDisposable() && !mContentObserverDisposables.contains(disposable)) {
                mContentObserverDisposables.add(disposable);
            }
        }

        /**
         * 执行取消监听
         *
         * @param context 上下文
         */
        public void disposable(@NonNull Context context) {
            // Runs once. Entries added after this call are never disposed by it, because the flag
            // stays true.
            if (!isDisposable) {
                isDisposable = true;
                for (HandOffDisposable disposable : mContentObserverDisposables) {
                    disposable.dispose(context);
                }
                mContentObserverDisposables.clear();
            }
        }

        /**
         * @return true 当前类已经取消监听
         */
        public boolean isDisposable() {
            return isDisposable;
        }

        /**
         * 删除已添加的 HandOffDisposable
         *
         * @param disposable HandOffDisposable
         */
        public void removeDisposable(@NonNull HandOffDisposable disposable) {
            // Only forgets the entry; its observers stay registered.
            mContentObserverDisposables.remove(disposable);
        }
    }

    /**
     * 管理 ContentObserver 的类
     */
    public static class HandOffDisposable {
        /**
         * One observer can be registered under several URIs but is held only once.
         * unregisterContentObserver drops all of its registrations in one call.
         */
        private final List<ContentObserver> mContentObserver = new ArrayList<>();
        private boolean isDisposable = false;

        /**
         * Private, so instances come only from the observe methods, after registration has been
         * attempted.
         */
        private HandOffDisposable(ContentObserver contentObserver) {
            mContentObserver.add(contentObserver);
        }

        /**
         * Copies the other instance's observers without duplicates. The other instance keeps its
         * own list and its own flag.
         */
        private void merge(HandOffDisposable handOffDisposable) {
            for (ContentObserver observer : handOffDisposable.mContentObserver) {
                if (!mContentObserver.contains(observer)) {
                    mContentObserver.add(observer);
                }
            }
        }

        /**
         * 取消注册监听
         *
         * @param context 上下文对象
         */
        public void dispose(Context context) {
            // A null context, an empty list or a repeat call does nothing. If one unregistration
            // fails, the error is logged and the rest still run. The instance is marked disposed
            // either way.
            if (context != null && !mContentObserver.isEmpty() && !isDisposable) {
                for (ContentObserver observer : mContentObserver) {
                    try {
                        context.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                isDisposable = true;
            }
        }

        /**
         * @return true 当前类已经取消监听
         */
        public boolean isDisposable() {
            return isDisposable;
        }
    }

    /**
     * 通过 ContentObserver 监听 接续相关设置项
     *
     * @param context  上下文对象
     * @param appPkg   Vivo APP 全球统一 ID
     * @param observer ContentObserver
     * @return 监听对象
     */
    public static HandOffDisposable observerAppHandOffEnable(@NonNull Context context, String appPkg,
                                                             @NonNull ContentObserver observer) {
        // Watches this app's entry plus the master switch. The master switch is what
        // isAppHandOffEnable falls back to when the provider omits the parent flag.
        Uri uri = Uri.parse(String.format("%s/%s", APP_SETTING_URI, appPkg));
        try {
            context.getContentResolver().registerContentObserver(uri, true, observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HandOffDisposable disposable = new HandOffDisposable(observer);
        disposable.merge(observerSyncEnable(context, observer));
        return disposable;
    }

    /**
     * 通过 ContentObserver 监听 无线传输 设置项
     *
     * @param context  上下文对象
     * @param observer ContentObserver
     * @return 监听对象
     */
    public static HandOffDisposable observerSyncWLANEnable(@NonNull Context context, @NonNull ContentObserver observer) {
        // Watches both levels that isSyncWLANEnable requires together.
        HandOffDisposable disposable = observeSetting(context, SETTING_CONTENT_SYNC, observer);
        disposable.merge(observeSetting(context, SETTING_WLAN_CONTENT_SYNC, observer));
        return disposable;
    }

    /**
     * 通过 ContentObserver 监听 视频(视频接续) 设置项
     *
     * @param context  上下文对象
     * @param observer ContentObserver
     * @return 监听对象
     */
    public static HandOffDisposable observerVideoEnable(@NonNull Context context, @NonNull ContentObserver observer) {
        // Watches the master switch and the video switch, the pair isVideoHandoffEnable requires.
        HandOffDisposable disposable = observerSyncEnable(context, observer);
        disposable.merge(observeSetting(context, SETTING_VIDEO, observer));
        return disposable;
    }

    /**
     * 通过 ContentObserver 监听 验证码内容同步 设置项
     *
     * @param context  上下文对象
     * @param observer ContentObserver
     * @return 监听对象
     */
    public static HandOffDisposable observerSyncSMSEnable(@NonNull Context context, @NonNull ContentObserver observer) {
        // Watches content sync and verification-code sync, the pair isSyncSMSEnable requires.
        HandOffDisposable disposable = observeSetting(context, SETTING_CONTENT_SYNC, observer);
        disposable.merge(observeSetting(context, SETTING_VERIFICATION_CODE_SYNC, observer));
        return disposable;
    }

    /**
     * 通过 ContentObserver 监听 接续主开关 设置项
     *
     * @param context  上下文对象
     * @param observer ContentObserver
     * @return 监听对象
     */
    public static HandOffDisposable observerSyncEnable(@NonNull Context context, @NonNull ContentObserver observer) {
        return observeSetting(context, SETTING_APP, observer);
    }

    /**
     * 通过 ContentObserver 监听 文件管理 设置项
     *
     * @param context  上下文对象
     * @param observer ContentObserver
     * @return 监听对象
     */
    public static HandOffDisposable observerFileManageEnable(@NonNull Context context, @NonNull ContentObserver observer) {
        // SETTING_APP is passed as the app segment. This watches APP_SETTING_URI/hoffsetting_app
        // and the master switch, then adds wireless transfer.
        HandOffDisposable disposable = observerAppHandOffEnable(context, SETTING_APP, observer);
        disposable.merge(observeSetting(context, SETTING_WLAN_CONTENT_SYNC, observer));
        return disposable;
    }

    /**
     * 通过 ContentObserver 监听 跨设备查看 设置项
     *
     * @param context  上下文对象
     * @param observer ContentObserver
     * @return 监听对象
     */
    public static HandOffDisposable observerViewAcrossDevicesEnable(@NonNull Context context, @NonNull ContentObserver observer) {
        return observeSetting(context, SETTING_VIEW_ACROSS_DEVICES, observer);
    }

    /**
     * 通过 ContentObserver 监听 跨设备查看 设置项 (含 父项/子项)
     *
     * @param context  上下文对象
     * @param appPkg   Vivo APP 全球统一 ID
     * @param observer ContentObserver
     * @return 监听对象
     */
    public static HandOffDisposable observerViewAcrossDevicesAppEnable(@NonNull String appPkg, @NonNull Context context, @NonNull ContentObserver observer) {
        // appPkg comes first here, unlike the other observe methods. Watches the app entry plus
        // the view-across-devices switch.
        Uri uri = Uri.parse(String.format("%s/%s", APP_SETTING_URI, appPkg));
        try {
            context.getContentResolver().registerContentObserver(uri, true, observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HandOffDisposable disposable = new HandOffDisposable(observer);
        disposable.merge(observeSetting(context, SETTING_VIEW_ACROSS_DEVICES, observer));
        return disposable;
    }

    /**
     * 监听某 设置项 的变化
     *
     * @param context  上下文对象
     * @param key      需要监听的 项
     * @param observer ContentObserver
     * @return 监听对象
     */
    public static HandOffDisposable observeSetting(@NonNull Context context, @NonNull String key, @NonNull ContentObserver observer) {
        // notifyForDescendants is true, so changes to URIs below this key also reach the observer.
        // A failed registration is only logged, and a disposable is still returned, so callers
        // cannot tell whether the observer is live.
        Uri uri = Uri.parse(String.format("%s/%s", SETTING_URI, key));
        try {
            context.getApplicationContext().getContentResolver().registerContentObserver(uri, true, observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HandOffDisposable(observer);
    }

    /**
     * 指定 Vivo APP 全球统一 ID 的接续是否开启
     *
     * @param context 上下文对象
     * @param appId   Vivo APP 全球统一 ID
     * @return true 表示当前 App 指定接续已开启
     */
    public static boolean isAppHandOffEnable(@NonNull Context context, int appId) {
        // True only if all three hold: the enable column equals 1, the base-permission extra is
        // true (absent counts as false), and the parent switch is on. The parent value comes from
        // its extra when present (defaulting to true), otherwise from a separate master-switch
        // query. Only the first row is read. No row, a null cursor or any exception gives false.
        boolean result = false;
        if (context != null) {
            Uri uri = Uri.parse(String.format("%s/%s", APP_SETTING_URI, appId));
            try {
                try (Cursor cursor = context.getApplicationContext().getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            boolean connectBaseHasPermission = cursor.getExtras().getBoolean(EXTRA_CONNECT_BASE_PERMISSION, false);
                            boolean parentEnable = cursor.getExtras().containsKey(EXTRA_PARENT_ENABLE)
                                    ? cursor.getExtras().getBoolean(EXTRA_PARENT_ENABLE, true)
                                    : isHandOffEnable(context);
                            boolean enable = cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLE)) == ENABLED_VALUE
                                    && connectBaseHasPermission && parentEnable;
                            result = enable;
                            Logger.error(LOG_TAG, "isAppHandOffEnable handOffId:%s enable:%s " +
                                            "connectBaseHasPermission:%s parentEnable:%s",
                                    appId, enable, connectBaseHasPermission, parentEnable);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 内容同步 设置之下的 无线传输 是否开启
     *
     * @param context 上下文对象
     * @return true 表示当前 '内容同步' 下的 无线传输 已开启
     */
    public static boolean isSyncWLANEnable(@NonNull Context context) {
        // Both the child switch and the content-sync parent must be on. Each is read in its own
        // query.
        return isSettingEnable(context, SETTING_WLAN_CONTENT_SYNC) && isSyncEnable(context);
    }

    /**
     * 视频接续 是否开启
     *
     * @param context 上下文对象
     * @return true 表示当前 '视频接续' 已开启
     */
    public static boolean isVideoHandoffEnable(@NonNull Context context) {
        // Video also requires the master hand-off switch.
        return isSettingEnable(context, SETTING_VIDEO) && isHandOffEnable(context);
    }

    /**
     * 内容同步 设置之下的 验证码内容同步 是否开启
     *
     * @param context 上下文对象
     * @return true 表示当前 '内容同步' 下的 验证码内容同步 已开启
     */
    public static boolean isSyncSMSEnable(@NonNull Context context) {
        return isSettingEnable(context, SETTING_VERIFICATION_CODE_SYNC) && isSyncEnable(context);
    }

    /**
     * 内容同步项 是否开启
     *
     * @param context 上下文对象
     * @return true 表示当前 '内容同步' 已开启
     */
    public static boolean isSyncEnable(@NonNull Context context) {
        return isSettingEnable(context, SETTING_CONTENT_SYNC);
    }

    /**
     * 跨设备查看 是否开启
     *
     * @param context 上下文对象
     * @return true 表示当前 '跨设备查看' 已开启
     */
    public static boolean isViewAcrossDeviceEnable(@NonNull Context context) {
        return isSettingEnable(context, SETTING_VIEW_ACROSS_DEVICES);
    }

    /**
     * 接续 主开关 是否开启
     *
     * @param context 上下文对象
     * @return true 表示当前 接续 已开启
     */
    public static boolean isHandOffEnable(@NonNull Context context) {
        return isSettingEnable(context, SETTING_APP);
    }

    /**
     * 查看某 设置项 是否可用
     *
     * @param context 上下文对象
     * @param tag     需要查看的 项
     * @return true 表示当前 查看的项 已开启
     */
    public static boolean isSettingEnable(@NonNull Context context, String tag) {
        // On only when enable equals 1 and the base-permission extra is true. A missing extra, no
        // row, a null cursor or any exception gives false.
        boolean enable = false;
        Uri uri = Uri.parse(String.format("%s/%s", SETTING_URI, tag));
        try {
            try (Cursor cursor = context.getApplicationContext().getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        boolean connectBaseHasPermission = cursor.getExtras().getBoolean(EXTRA_CONNECT_BASE_PERMISSION, false);
                        enable = cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLE)) == ENABLED_VALUE && connectBaseHasPermission;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enable;
    }
}
