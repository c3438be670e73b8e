/*
 * A bound service whose binder lets other apps push card data and report their authorized, login
 * and young state to the widget. Each incoming transaction first resolves the caller from
 * Binder.getCallingUid() to its first package name and a cpId from WidgetUtil. onTransact refuses
 * the call when that lookup fails or blocked is set, and each callback repeats the lookup to
 * obtain the cpId and package it needs. Results reach the widget manager from VideoWidgetModel
 * only while at least one VideoWidgetMixProvider widget is placed.
 */
package com.vivo.videowidgetmix.service;

import app.common.VideoWidgetLog;
import app.common.WidgetUtil;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.vivo.videopathway.RequestResultBean;
import com.vivo.videowidgetmix.VideoWidgetMixProvider;
import com.vivo.videowidgetmix.VideoWidgetModel;

import push.PushDataCallback;

import java.util.ArrayList;
import java.util.List;

public class AppPushDataService extends Service {
    /**
     * Holds the service itself, captured at construction. It supplies the package manager and the
     * widget and model lookups used on binder threads.
     */
    private Context context = this;
    /**
     * While true, onTransact rejects every incoming transaction before it reaches the callback
     * methods.
     */
    private boolean blocked = false;
    /**
     * The same stub instance is returned from onBind. Its methods run on binder threads, so
     * Binder.getCallingUid() inside them identifies the remote caller.
     */
    PushDataCallback.PushDataCallbackStub pushCallback = new PushDataCallback.PushDataCallbackStub() {

        @Override
        public void setState(boolean authorized , boolean login) {
            VideoWidgetLog.logDebug("AppPushDataService","setState: isAuthorized = "+authorized+";isLogin = "+login);
            Object[] cpIdPkg = new Object[2];
            // If the lookup fails, cpIdPkg[1] may still be null, but isFound gates its only use
            // below.
            boolean isFound = fillCallingIdAndPkg("setState:", cpIdPkg);
            String pkgName = (String) cpIdPkg[1];
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appIds = appWidgetManager.getAppWidgetIds(VideoWidgetMixProvider.COMPONENT_NAME);
            if (appIds != null && appIds.length > 0 && isFound) {
                VideoWidgetModel videoWidgetModel = VideoWidgetModel.getInstance(context);
                // -1 is passed as the young argument, where setStateWithYoung passes 1 or 0.
                videoWidgetModel.getWidgetManager().onOtherAppStatus(pkgName, authorized, login, -1);

            }
        }

        @Override
        public boolean pushData(List<RequestResultBean> beanList) {
            if (beanList == null) {
                VideoWidgetLog.logDebug("AppPushDataService", "pushData: beanList is NULL");
                return false;
            }
            VideoWidgetLog.logDebug("AppPushDataService", "pushData: " + "beanList = " + beanList);
            Object[] cpIdAndPkg = new Object[2];
            boolean isFound = fillCallingIdAndPkg("pushData:", cpIdAndPkg);

            // only bean types 1..4 are accepted
            List<RequestResultBean> beanIllegalList = new ArrayList<>();
            for (RequestResultBean bean : beanList) {
                // For example, types 1 and 4 are kept while 0 and 5 are logged and collected. They
                // are removed only after the loop, so the list is not changed while it is being
                // iterated.
                if (bean.getDataType() <= 4 && bean.getDataType() >= 1) {
                    continue;
                }
                VideoWidgetLog.logDebug("AppPushDataService","pushData: beanList is Illegal type");
                beanIllegalList.add(bean);
            }
            // This edits the received list in place, and removeAll drops every element equal to a
            // collected bean.
            beanList.removeAll(beanIllegalList);
            if (isFound) {
                int cpId = (int) cpIdAndPkg[0];
                String pkgName = (String) cpIdAndPkg[1];
                // Because of the reassignment, only the filtered result reaches onCardDataUpdate.
                beanList = WidgetUtil.filterValidBeans(beanList, cpId, context, true);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appIds = appWidgetManager.getAppWidgetIds(VideoWidgetMixProvider.COMPONENT_NAME);
                if (appIds != null && appIds.length > 0) {
                    VideoWidgetModel.getInstance(context).getWidgetManager().onCardDataUpdate(cpId, pkgName, beanList);
                }
            } else {
                VideoWidgetLog.logDebug("AppPushDataService", "pushData can not find app's cpId");
            }
            // true is returned for any non-null list, even when no cpId was found or no widget is
            // placed.
            return true;
        }

        @Override
        public void setStateWithYoung(boolean authorized , boolean login, boolean young) {
            VideoWidgetLog.logDebug("AppPushDataService", "setStateWithYoung: isAuthorized = "+authorized+";isLogin = "+login+";isYoung = "+young);
            Object[] cpIdPkg = new Object[2];
            boolean isFound = fillCallingIdAndPkg("setStateWithYoung:", cpIdPkg);
            String pkgName = (String) cpIdPkg[1];
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appIds = appWidgetManager.getAppWidgetIds(VideoWidgetMixProvider.COMPONENT_NAME);
            if (appIds != null && appIds.length > 0 && isFound) {
                VideoWidgetModel videoWidgetModel = VideoWidgetModel.getInstance(context);
                // young is encoded as 1 for true and 0 for false.
                videoWidgetModel.getWidgetManager().onOtherAppStatus(pkgName, authorized, login, young?1:0);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // reject callers whose package has no known cpId
            Object[] objValues = new Object[2];
            boolean isValid = fillCallingIdAndPkg("onTransact:", objValues);
            if (!isValid) {
                return false;
            }
            if (blocked) {
                return false;
            } else {
                // Only transactions that pass both checks reach super.onTransact, which decodes
                // them for the stub's methods. Returning false above leaves the transaction
                // unhandled.
                return super.onTransact(code, data, reply, flags);
            }
        }
    };

    /**
     * Writes the cpId into objValues[0] as an Integer and the caller's first package name into
     * objValues[1], so the array needs at least two slots. It returns false when the uid has no
     * package or the cpId is negative. It must run during an incoming binder call, because outside
     * one getCallingUid returns this process's own uid.
     */
    private boolean fillCallingIdAndPkg(String tag, Object[] objValues) {
        int bindUid = Binder.getCallingUid();
        String[] packages = context.getPackageManager().getPackagesForUid(bindUid);
        if (packages == null || packages.length == 0) {
            VideoWidgetLog.logError("AppPushDataService", "fillCallingIdAndPkg: packages null or size 0");
            return false;
        }
        // When several packages share the uid, only the first is used.
        objValues[1] = packages[0];
        objValues[0] = WidgetUtil.getCpidFromPkgName(packages[0]);
        // Any negative cpId counts as not found, while 0 counts as found.
        if ((int) objValues[0] < 0) {
            VideoWidgetLog.logError("AppPushDataService", "fillCallingIdAndPkg: cpId not find");
            return false;
        }

        VideoWidgetLog.logDebug("AppPushDataService", tag + " cpId = " + objValues[0] + "; pkgName = " +
                objValues[1]);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        VideoWidgetLog.logDebug("AppPushDataService","onBind: ");
        return pushCallback;
    }

    @Override
    public void onCreate() {
        VideoWidgetLog.logDebug("AppPushDataService","onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        VideoWidgetLog.logDebug("AppPushDataService","onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        VideoWidgetLog.logDebug("AppPushDataService","onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        VideoWidgetLog.logDebug("AppPushDataService","unbindService");
        super.unbindService(conn);
    }
}
