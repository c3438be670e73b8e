/*
 * Holds one process-wide set of app lists built from a config string. initUnifyConfig fetches the
 * config and falls back to a bundled asset when the result is empty or not version one. It then
 * parses the string into AppBean objects and filters them in stages into on-shelf, md5-checked,
 * handover, pathway and mystery lists. getInstance creates the single instance, whose constructor
 * builds the lists. registerUpdateReceiver lets a broadcast rebuild the lists and refresh
 * VideoMixManager, and release unregisters that receiver and drops the instance.
 */
package com.vivo.unifyconfig;

import app.common.ReflectionUnit;
import app.common.VideoWidgetLog;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.widget.VideoMixManager;

import app.widgetconfig.WidgetConfigUtils;

import com.vivo.videowidgetmix.data.AppBean;

import java.util.ArrayList;

public class UnifyConfig {
    /**
     * Volatile for the double-checked lock in getInstance; release sets it back to null.
     */
    private static volatile UnifyConfig sInstance = null;
    private static final String TAG = "UinfyConfig";
    private static final Object sLock = new Object();
    private Context mContext;
    private UnifyConfigUpdateReceiver mUpdateReceiver;
    /**
     * Each list is replaced with a new copy by its setter rather than changed in place.
     */
    private ArrayList<AppBean> mAllAppBeans = new ArrayList<>();
    private ArrayList<AppBean> mFallbackAppBeans = new ArrayList<>();
    private volatile ArrayList<AppBean> mOnShelfAppBeans = new ArrayList<>();
    private volatile ArrayList<AppBean> mMd5CheckInstallAppBeans = new ArrayList<>();
    private volatile ArrayList<AppBean> mHandOverSupportAppBeans = new ArrayList<>();
    private volatile ArrayList<AppBean> mPhoneHandOverSupportAppBeans = new ArrayList<>();
    private volatile ArrayList<AppBean> mCheckInstallPathWaySupportAppBeans = new ArrayList<>();
    private volatile ArrayList<AppBean> mCheckInstallMysterySupportAppBeans = new ArrayList<>();
    private volatile ArrayList<AppBean> mPhoneCheckInstallAppBeans = new ArrayList<>();

    /**
     * A null context returns the current instance, or null if none exists yet. Non-Application
     * contexts are swapped for the application context, so the singleton keeps no shorter-lived
     * context.
     */
    public static UnifyConfig getInstance(Context context) {
        if (null == sInstance) {
            synchronized (sLock) {
                if (null != context && null == sInstance) {
                    if (context instanceof Application) {
                        sInstance = new UnifyConfig(context);
                    } else {
                        sInstance = new UnifyConfig(context.getApplicationContext());
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * Being public, direct construction makes an instance separate from the one getInstance
     * returns; either way all lists are built here.
     */
    public UnifyConfig(Context context) {
        mContext = context;
        initUnifyConfig();
    }

    /**
     * Each setter copies the given list, so later changes to the filter's result do not reach the
     * stored one.
     */
    private void setCheckInstallMysterySupportAppBeans(ArrayList<AppBean> appBeans) {
        mCheckInstallMysterySupportAppBeans = new ArrayList<>(appBeans);
    }

    private void setCheckInstallPathWaySupportAppBeans(ArrayList<AppBean> appBeans) {
        mCheckInstallPathWaySupportAppBeans = new ArrayList<>(appBeans);
    }

    private void setHandOverSupportAppBeans(ArrayList<AppBean> appBeans) {
        mHandOverSupportAppBeans = new ArrayList<>(appBeans);
    }

    private void setPhoneHandOverSupportAppBeans(ArrayList<AppBean> appBeans) {
        mPhoneHandOverSupportAppBeans = new ArrayList<>(appBeans);
    }

    private void setAllAppBeans(ArrayList<AppBean> appBeans) {
        mAllAppBeans = new ArrayList<>(appBeans);
    }

    private void setMd5CheckInstallAppBeans(ArrayList<AppBean> appBeans) {
        mMd5CheckInstallAppBeans = new ArrayList<>(appBeans);
    }

    private void setOnShelfAppBeans(ArrayList<AppBean> appBeans) {
        mOnShelfAppBeans = new ArrayList<>(appBeans);
    }

    /**
     * Getters return the stored list itself, so a caller's changes are seen by other callers until
     * the next refresh swaps the list out.
     */
    public ArrayList<AppBean> getCheckInstallMysterySupportAppBeans() {
        VideoWidgetLog.logDebug(TAG, "getMysterySupportAppBeans: mCheckInstallMysterySupportAppBeans = " + mCheckInstallMysterySupportAppBeans);
        return mCheckInstallMysterySupportAppBeans;
    }

    public ArrayList<AppBean> getCheckInstallPathWaySupportAppBeans() {
        VideoWidgetLog.logDebug(TAG, "getPathWaySupportAppBeans: mCheckInstallPathWaySupportAppBeans = " + mCheckInstallPathWaySupportAppBeans);
        return mCheckInstallPathWaySupportAppBeans;
    }

    public ArrayList<AppBean> getHandOverSupportAppBeans() {
        VideoWidgetLog.logDebug(TAG, "getHandOverSupportAppBeans: mHandOverSupportAppBeans = " + mHandOverSupportAppBeans);
        return mHandOverSupportAppBeans;
    }

    public ArrayList<AppBean> getAllAppBeans() {
        VideoWidgetLog.logDebug(TAG, "getUinfyConfigAllBeans: mAllAppBeans = " + mAllAppBeans);
        return mAllAppBeans;
    }

    public ArrayList<AppBean> getMd5CheckInstallAppBeans() {
        return mMd5CheckInstallAppBeans;
    }

    public ArrayList<AppBean> getOnShelfAppBeans() {
        VideoWidgetLog.logDebug(TAG, "getUinfyConfigOnShelfBeans: mOnShelfAppBeans = " + mOnShelfAppBeans);
        return mOnShelfAppBeans;
    }

    public void initUnifyConfig() {
        // The fetched config comes first; an empty string or one that is not version one falls
        // back to the bundled asset file.
        String unifyConfigStrings = WidgetConfigUtils.fetchConfigString(mContext);
        VideoWidgetLog.logDebug(TAG, "initUinfyConfig uinfyConfigStrings = " + unifyConfigStrings);
        if (unifyConfigStrings.isEmpty() || !WidgetConfigUtils.isConfigVersionOne(unifyConfigStrings)) {
            unifyConfigStrings = WidgetConfigUtils.readAssetString(mContext, "com.vivo.videowidgetmix_app_whitelist.xml");
        }
        // Every list below derives from this parse: on-shelf filters all beans, and each later
        // stage filters the on-shelf set or a list built from it.
        ArrayList<AppBean> appBeans = WidgetConfigUtils.parseAppBeans(unifyConfigStrings);
        setAllAppBeans(appBeans);
        ArrayList<AppBean> onShelfAppBeans = WidgetConfigUtils.filterOnShelf(appBeans);
        setOnShelfAppBeans(onShelfAppBeans);
        VideoWidgetLog.logDebug(TAG, "initUinfyConfig: onShelfAppBeans  = " + onShelfAppBeans);
        // This true-flag pad check also feeds the pathway and mystery filters below.
        ArrayList<AppBean> md5CheckInstallAppBeans = WidgetConfigUtils.filterByPadMd5(mContext, onShelfAppBeans, true);
        setMd5CheckInstallAppBeans(md5CheckInstallAppBeans);
        VideoWidgetLog.logDebug(TAG, "initUinfyConfig: md5CheckInstallAppBeans = " + md5CheckInstallAppBeans);
        // The phone-checked list is not stored itself; it only feeds the phone handover filter.
        ArrayList<AppBean> phoneCheckInstallAppBeans = WidgetConfigUtils.filterByPhoneMd5(mContext, onShelfAppBeans, true);
        VideoWidgetLog.logDebug(TAG, "initUinfyConfig: phoneMd5CheckInstallAppBeans = " + phoneCheckInstallAppBeans);
        // Handover calls filterByPadMd5 with false instead of true, so its input differs from
        // md5CheckInstallAppBeans.
        ArrayList<AppBean> handOverSupportAppBeans = WidgetConfigUtils.filterHandOverSupport(WidgetConfigUtils.filterByPadMd5(mContext, onShelfAppBeans, false));
        setHandOverSupportAppBeans(handOverSupportAppBeans);
        VideoWidgetLog.logDebug(TAG, "initUinfyConfig: handOverSupportAppBeans = "  + handOverSupportAppBeans);
        ArrayList<AppBean> phoneHandOverSupportAppBeans = WidgetConfigUtils.filterHandOverSupport(phoneCheckInstallAppBeans);
        setPhoneHandOverSupportAppBeans(phoneHandOverSupportAppBeans);
        VideoWidgetLog.logDebug(TAG, "initUinfyConfig: phoneHandOverSupportAppBeans = " + phoneHandOverSupportAppBeans);
        // Pathway and mystery are both filtered from the md5-checked list, not from the full
        // on-shelf set.
        ArrayList<AppBean> pathWaySupportAppBeans = WidgetConfigUtils.filterPathWaySupport(md5CheckInstallAppBeans);
        setCheckInstallPathWaySupportAppBeans(pathWaySupportAppBeans);
        VideoWidgetLog.logDebug(TAG, "initUinfyConfig: checkInstallPathWaySupportAppBeans = " + pathWaySupportAppBeans);
        ArrayList<AppBean> mysterySupportAppBeans = WidgetConfigUtils.filterMystery(md5CheckInstallAppBeans);
        setCheckInstallMysterySupportAppBeans(mysterySupportAppBeans);
        VideoWidgetLog.logDebug(TAG, "initUinfyConfig: checkMysterySupportAppBeans = " + mysterySupportAppBeans);
    }

    /**
     * Each call creates a new receiver and keeps it in mUpdateReceiver, which
     * unregisterUpdateReceiver later removes.
     */
    public void registerUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        mUpdateReceiver = new UnifyConfigUpdateReceiver();
        intentFilter.addAction("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_NanoTheater");
        ReflectionUnit.registerReceiverCompat(mContext, mUpdateReceiver, intentFilter, null, true);
    }

    /**
     * Unregister errors are logged and swallowed so the singleton is still cleared; the next
     * getInstance then builds a fresh instance and reads the config again.
     */
    public void release() {
        try {
            unregisterUpdateReceiver();
        } catch (Exception e) {
            VideoWidgetLog.logError(TAG, "release exception e = " + e.getMessage());
        }
        sInstance = null;
    }

    public void unregisterUpdateReceiver() {
        // The null check makes a second call do nothing.
        if (null != mUpdateReceiver) {
            mContext.unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
        }
    }

    /**
     * As an inner class it works on the enclosing instance: onReceive rebuilds every list first,
     * then asks VideoMixManager to reload its data.
     */
    public class UnifyConfigUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            VideoWidgetLog.logDebug(TAG, "onReceive: UinfyConfigUpdateReceiver");
            initUnifyConfig();
            VideoMixManager.getInstance(mContext).initData();
        }
    }
}
