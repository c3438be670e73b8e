package app.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import app.widgetconfig.WidgetConfigUtils;

import com.vivo.unifyconfig.UnifyConfig;
import com.vivo.videopathway.RequestResultBean;
import com.vivo.videopathway.data.VideoDataBean;
import com.vivo.videowidgetmix.VideoMixApplication;
import com.vivo.videowidgetmix.data.AppBean;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import resources.ImageResources;

/**
 * Static helpers of the widget: the partner apps' install, meta-data and signature checks, their
 * card-provider ids, the validity of their cards, and small view and stream helpers.
 */
public final class WidgetUtil {
    private static final String TAG = "WidgetUtil";
    /** A partner app declares the video pathway with this boolean meta-data in its manifest. */
    public static final String META_PATHWAY_SUPPORT = "com.vivo.videopathway.support";
    /** A partner app declares blind-box cards with this boolean meta-data in its manifest. */
    public static final String META_BLIND_BOX_SUPPORT = "com.vivo.videopathway.blindbox";

    private WidgetUtil() {
    }

    public static void setVisibilitySafely(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static boolean isPackageInstalled(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersionNameFromPkgName(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return "";
        }
        try {
            String name = context.getPackageManager().getPackageInfo(pkgName, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static boolean isMetaDataTrue(Context context, String pkgName, String key) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null && metaData.getBoolean(key, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the installed partner app declares the video pathway. */
    public static boolean isAppMetaDataSupport(Context context, String pkgName) {
        return isMetaDataTrue(context, pkgName, META_PATHWAY_SUPPORT);
    }

    /** Whether the installed partner app declares blind-box cards. */
    public static boolean isAppSupportVideoBlindBox(Context context, String pkgName) {
        return isMetaDataTrue(context, pkgName, META_BLIND_BOX_SUPPORT);
    }

    /**
     * Whether the installed partner app is signed as the unified config says: the app must be in
     * the config, and when the config asks for the check, its certificate's MD5 must match.
     */
    public static boolean isAppMd5Valid(Context context, String pkgName) {
        if (context == null || TextUtils.isEmpty(pkgName)) {
            return false;
        }
        for (AppBean bean : UnifyConfig.getInstance(context).getAllAppBeans()) {
            if (TextUtils.equals(bean.getAppName(), pkgName)) {
                return !WidgetConfigUtils.filterByPhoneMd5(context, new ArrayList<>(Collections.singletonList(bean)), true).isEmpty();
            }
        }
        VideoWidgetLog.logDebug(TAG, "isAppMd5Valid: not in the config, pkg = " + pkgName);
        return false;
    }

    /** The card-provider id of a partner package, -1 when it is none. */
    public static int getCpidFromPkgName(String pkgName) {
        int index = Arrays.asList(ImageResources.CP_PACKAGES).indexOf(pkgName);
        return index < 0 ? -1 : ImageResources.CP_IDS[index];
    }

    /**
     * The cards a partner app may show: those with video data and a deep link to open; a blind-box
     * card (type 4) only from an app that declares the blind box.
     */
    public static List<RequestResultBean> filterValidBeans(List<RequestResultBean> beans, int cpId, Context context, boolean fromPush) {
        List<RequestResultBean> valid = new ArrayList<>();
        if (beans == null) {
            return valid;
        }
        int index = Arrays.binarySearch(ImageResources.CP_IDS, cpId);
        boolean blindBox = index >= 0 && isAppSupportVideoBlindBox(context, ImageResources.CP_PACKAGES[index]);
        for (RequestResultBean bean : beans) {
            VideoDataBean data = bean == null ? null : bean.getVideoDataBean();
            if (data == null || TextUtils.isEmpty(data.getDeepLink()) || (bean.getDataType() == 4 && !blindBox)) {
                VideoWidgetLog.logDebug(TAG, "filterValidBeans: dropped " + bean + " cpId = " + cpId + " fromPush = " + fromPush);
                continue;
            }
            valid.add(bean);
        }
        return valid;
    }

    /**
     * Whether the linked device's deep link names the same video as the local card's: the same
     * target (scheme, host, path) and the same value for each id parameter both links carry.
     */
    public static boolean isSameVideo(int cpId, String jumpParam, String defaultJumpParam) {
        if (TextUtils.isEmpty(jumpParam) || TextUtils.isEmpty(defaultJumpParam)) {
            return false;
        }
        if (jumpParam.equals(defaultJumpParam)) {
            return true;
        }
        Uri remote = Uri.parse(jumpParam);
        Uri local = Uri.parse(defaultJumpParam);
        if (!TextUtils.equals(remote.getScheme(), local.getScheme()) || !TextUtils.equals(remote.getHost(), local.getHost())
                || !TextUtils.equals(remote.getPath(), local.getPath()) || remote.isOpaque() || local.isOpaque()) {
            return false;
        }
        boolean sharedId = false;
        for (String name : local.getQueryParameterNames()) {
            String remoteValue = remote.getQueryParameter(name);
            if (name.toLowerCase().endsWith("id") && remoteValue != null) {
                if (!remoteValue.equals(local.getQueryParameter(name))) {
                    return false;
                }
                sharedId = true;
            }
        }
        return sharedId;
    }

    public static boolean isNetworkAvailable() {
        Context context = VideoMixApplication.getInstance();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Tells the launcher hosting the widget whether it may take over the touch that starts now:
     * false keeps the gesture in the widget.
     */
    public static void sendInterceptCommand(View view, int widgetId, boolean intercept) {
        ViewParent parent = view == null ? null : view.getParent();
        if (parent != null) {
            VideoWidgetLog.logDebug(TAG, "sendInterceptCommand: widgetId = " + widgetId + " intercept = " + intercept);
            parent.requestDisallowInterceptTouchEvent(!intercept);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            VideoWidgetLog.logError(TAG, "closeQuietly: " + e.getMessage());
        }
    }
}
