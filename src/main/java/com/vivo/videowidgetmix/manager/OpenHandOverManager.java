/*
 * Turns a widget card click into opening a video, racing a reply broadcast against a one-second
 * timeout. startClick debounces, reports the click with a new request id, and records for that id
 * the default jump target and a flag that starts false. The OPEN_HAND_OVER broadcast handled by
 * the inner receiver and the delayed CountDownRunnable both check that flag. Whichever runs first
 * sees false, opens an activity and sets the flag true; the later one sees true and only sets it
 * back to false. The single instance keeps its receiver registered while at least one widget is
 * attached and releases itself when the last one detaches.
 */
package com.vivo.videowidgetmix.manager;

import app.common.IntentUtils;
import app.common.ReflectionUnit;
import app.common.VideoWidgetLog;
import app.common.WidgetUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import resources.ImageResources;

import com.vivo.videowidgetmix.VCodeReportInfoBroadReceiver;
import com.vivo.videowidgetmix.activity.WebVideoActivity;
import com.vivo.videowidgetmix.data.HandOverResponseBean;
import com.vivo.videowidgetmix.ui.DragLayerForWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class OpenHandOverManager {
    private static final String TAG = "OpenHandOverManager";
    /**
     * Per request id, whether the reply or the timeout has already opened something; entries are
     * overwritten when ids repeat and are removed only by release.
     */
    private ConcurrentHashMap<Integer, Boolean> responded = new ConcurrentHashMap<>();
    /**
     * Per request id, the default jump parameter given to startClick, used when the reply is empty
     * or the timeout fires first.
     */
    private ConcurrentHashMap<Integer, String> jumpParams = new ConcurrentHashMap<>();
    /**
     * Last issued id; startClick cycles it through 1 to 100 and then 0, so 101 ids are in use
     * before one repeats.
     */
    private int requestId;
    /**
     * Handler on the main looper that runs the delayed countdowns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static volatile OpenHandOverManager instance;
    private static final Object lock = new Object();

    private Context context;
    private OpenHandOverBroadReceiver receiver;
    private boolean isRegistered;
    /**
     * Widgets currently attached; the receiver stays registered while this list is not empty.
     */
    private ArrayList<DragLayerForWidget> widgets = new ArrayList<>();
    /**
     * Time of the last accepted click in milliseconds, used for the 1200 ms debounce.
     */
    private long lastClickTime;
    private boolean skipAdv = false;

    private OpenHandOverManager(Context context) {
        this.receiver = new OpenHandOverBroadReceiver();
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile instance builds the manager once; the context
     * argument matters only on that first call, and the application context is kept unless it is
     * null.
     */
    public static OpenHandOverManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    Context appContext = context.getApplicationContext();
                    if (appContext != null) {
                        instance = new OpenHandOverManager(appContext);
                    } else {
                        instance = new OpenHandOverManager(context);
                    }
                }
            }
        }
        return instance;
    }

    private boolean isEmptyResponse(HandOverResponseBean handOverResponseBean) {
        return HandOverResponseBean.isEmptyResponseBean(handOverResponseBean);
    }

    /**
     * Empties both maps, drops the receiver and clears the singleton, so the next getInstance
     * builds a new manager; a countdown still pending afterwards finds no entry and only logs an
     * error.
     */
    private void release() {
        jumpParams.clear();
        responded.clear();
        receiver = null;
        instance = null;
    }

    /**
     * Timeout side of the race, posted 1000 ms after a click; it keeps the click's context,
     * default parameter, id and cpId.
     */
    private class CountDownRunnable implements Runnable {
        private final Context context;
        private final String jumpParam;
        private final int requestId;
        private final int cpId;

        public CountDownRunnable(Context context, String jumpParam, int requestId, int cpId) {
            this.context = context;
            this.jumpParam = jumpParam;
            this.requestId = requestId;
            this.cpId = cpId;
        }

        @Override
        public void run() {
            // A false flag means no reply acted in time, so the default target opens and the flag
            // becomes true; a true flag means the reply already acted, and the flag is set back to
            // false.
            if (responded != null && responded.containsKey(requestId)) {
                boolean isOpenDefaultActivity = responded.get(requestId);
                if (!isOpenDefaultActivity) {
                    startDefaultActivity(context, jumpParam, cpId);
                    responded.put(requestId, true);
                    VideoWidgetLog.Logd(TAG, "CountDownRunnable run: startDefaultActivity");
                } else {
                    responded.put(requestId, false);
                    VideoWidgetLog.Logd(TAG, "CountDownRunnable run: already open activity");
                }
            } else {
                VideoWidgetLog.Loge(TAG, "CountDownRunnable run: error");
            }
        }
    }

    /**
     * Opens the target named in a non-empty reply. A null context opens nothing. A missing bean,
     * an empty jump parameter, a different video or an empty web URL each fall back to
     * startDefaultActivity, while a cpId absent from CP_IDS opens nothing at all.
     */
    public void openHandOverActivity(Context context, HandOverResponseBean handoverBean,
                                     String defaultJumpParam, int cpId) {
        if (context == null) {
            VideoWidgetLog.Logd(TAG, "openHandOverActivity: context null.");
            return;
        }

        if (handoverBean == null) {
            VideoWidgetLog.Logd(TAG, "openHandOverActivity: handoverBean null.");
            startDefaultActivity(context, defaultJumpParam, cpId);
            return;
        }

        // binarySearch needs CP_IDS sorted in ascending order; the index it finds also picks the
        // package from the parallel CP_PACKAGES array.
        int index = Arrays.binarySearch(ImageResources.CP_IDS, cpId);
        if (index < 0) {
            return;
        }

        boolean isExist = WidgetUtil.isPackageInstalled(context, ImageResources.CP_PACKAGES[index]);
        // 应用已安装则直接跳转应用
        if (isExist) {
            String jumpParam = handoverBean.getJumpParam();
            if (TextUtils.isEmpty(jumpParam)) {
                VideoWidgetLog.Logd(TAG, "openHandOverActivity: jumpParam is empty.");
                startDefaultActivity(context, defaultJumpParam, cpId);
                return;
            }

            // 判断 jumpParam 跟本地参数是否一致
            if (!WidgetUtil.isSameVideo(cpId, jumpParam, defaultJumpParam)) {
                VideoWidgetLog.Logd(TAG, "openHandOverActivity: is not same video.");
                startDefaultActivity(context, defaultJumpParam, cpId);
                return;
            }
            try {
                if (skipAdv && cpId == 10003) {
                    int noTagFalseIndex = jumpParam.indexOf("&isNoAdv=false");
                    String startParam = jumpParam.substring(0, noTagFalseIndex);
                    String endParam = jumpParam.substring(noTagFalseIndex + "&isNoAdv=false".length());
                    if (startParam != null && endParam != null) {
                        jumpParam = startParam + "&isNoAdv=true" + endParam;
                    }
                }
            } catch (Exception e) {
                VideoWidgetLog.Loge(TAG, "openHandOverActivity: jump adv Exception e = " + e.getMessage());
            }

            // FLAG_ACTIVITY_NEW_TASK is needed because the context here may be the application or
            // receiver context rather than an activity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jumpParam));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean startResult = IntentUtils.startActivitySafely(context, intent);
            VideoWidgetLog.Logd(TAG, "openHandOverActivity: isRight = " + startResult);
        } else {
            String webUri = handoverBean.getVideoWebUrl();

            if (TextUtils.isEmpty(webUri)) {
                VideoWidgetLog.Logd(TAG, "openHandOverActivity: webUri is empty.");
                startDefaultActivity(context, defaultJumpParam, cpId);
                return;
            }

            if (webUri != null && !webUri.startsWith("https://") && !webUri.startsWith("http://")) {
                webUri = "https://" + webUri;
            }
            Uri uri = Uri.parse(webUri);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.vivo.browser");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starts with the manager's stored context rather than the argument, unlike the
            // installed-app branch.
            boolean startResult = IntentUtils.startActivitySafely(this.context, intent);
            if (!startResult) {
                // Without the phone's browser, the app's own web video page shows the video.
                Intent webIntent = new Intent(this.context, WebVideoActivity.class);
                // The in-app page receives the already completed URL under the web_video_extra
                // key.
                webIntent.putExtra("web_video_extra", webUri);
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startResult = IntentUtils.startActivitySafely(this.context, webIntent);
            }
            VideoWidgetLog.Logd(TAG, "openHandOverActivity: isRight = " + startResult + " isExist = " + isExist);
        }
    }

    /**
     * Adds the widget once and registers the receiver only on the first call, so repeated calls
     * from the same widget or from more widgets share one registration.
     */
    public void registerBroadCast(DragLayerForWidget dragLayerForWidget) {
        VideoWidgetLog.Logd(TAG, "registerBroadCast: context = " + context + " sIsRegister = " + isRegistered);
        if (context != null && widgets != null) {
            if (!widgets.contains(dragLayerForWidget)) {
                widgets.add(dragLayerForWidget);
            }

            if (!isRegistered) {
                IntentFilter broadcastFilter = new IntentFilter();
                broadcastFilter.addAction("com.vivo.videowidgetmix.OPEN_HAND_OVER");

                VideoWidgetLog.Logd(TAG, "registerBroadCast: success!");
                ReflectionUnit.registerReceiverCompat(this.context, receiver, broadcastFilter,
                        "com.vivo.videowidgetmix.HAND_OVER_RESPONSE", true);
                isRegistered = true;
            }
        }
    }

    /**
     * Clicks within 1200 ms of the last accepted one are dropped; for example, with a click
     * accepted at 0, one at 1000 is ignored and one at 1300 is accepted, since lastClickTime moves
     * only on acceptance. An accepted click gets the next id, is reported with it, and starts the
     * countdown race.
     */
    public void startClick(Context context, int column, int device, int cpId,
                           String jumpType, String defaultJumpParam) {
        long currentClickTime = System.currentTimeMillis();
        if (currentClickTime - lastClickTime < 1200L) {
            VideoWidgetLog.Logd(TAG, "startClick too quick");
            return;
        }
        lastClickTime = currentClickTime;
        if (handler != null) {
            requestId++;
            if (requestId > 100) {
                requestId = 0;
            }
            // The report carries requestId, and a reply is matched only if its bean holds an id
            // present in both maps.
            VCodeReportInfoBroadReceiver.reportCardClick(context, column,
                    device, cpId, jumpType, defaultJumpParam, requestId, -1);
            CountDownRunnable countDownRunnable = new CountDownRunnable(context,
                    defaultJumpParam, requestId, cpId);
            handler.postDelayed(countDownRunnable, 1000L);
            // Entries are written after posting; this works because the runnable cannot run for
            // another 1000 ms.
            responded.put(requestId, false);
            jumpParams.put(requestId, defaultJumpParam);

            VideoWidgetLog.Logd(TAG, "startClick: cpId = " + cpId + " defaultJumpParam = " + defaultJumpParam
                    + " deviceId = " + jumpType + " mRequestId = " + requestId);
        }
    }

    /**
     * Opens the default jump target. An empty parameter or unknown cpId opens nothing. With the
     * provider app installed the parameter is viewed directly; otherwise the same URI goes to the
     * browser package set on the intent, with no in-app fallback here.
     */
    public void startDefaultActivity(Context context, String defaultJumpParam, int cpId) {
        if (context == null) {
            VideoWidgetLog.Loge(TAG, "startDefaultActivity: context null");
            return;
        }
        if (TextUtils.isEmpty(defaultJumpParam)) {
            VideoWidgetLog.Loge(TAG, "startDefaultActivity: defaultJumpParam is empty");
            return;
        }

        int index = Arrays.binarySearch(ImageResources.CP_IDS, cpId);
        if (index < 0) {
            return;
        }

        boolean isExist = WidgetUtil.isPackageInstalled(context, ImageResources.CP_PACKAGES[index]);
        if (isExist) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultJumpParam));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean isRight = IntentUtils.startActivitySafely(context, intent);
            VideoWidgetLog.Logd(TAG, "startDefaultActivity: isRight = " + isRight
                    + " defaultJumpParam = " + defaultJumpParam + " isExist = " + isExist);
        } else {
            Uri uri = Uri.parse(defaultJumpParam);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.vivo.browser");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean startResult = IntentUtils.startActivitySafely(this.context, intent);
            VideoWidgetLog.Logd(TAG, "startDefaultActivity: isRight = " + startResult
                    + " defaultJumpParam = " + defaultJumpParam + " isExist = " + isExist);
        }
    }

    /**
     * Detaches the widget; removing the last one unregisters the receiver and releases the
     * singleton. If unregisterReceiver throws, the manager stays registered and is not released.
     */
    public void unregisterBroadCast(DragLayerForWidget dragLayerForWidget) {
        VideoWidgetLog.Logd(TAG, "unregisterBroadCast: context = " + context + " sIsRegister = " + isRegistered);
        if (context != null && widgets != null) {
            widgets.remove(dragLayerForWidget);
            if (widgets.isEmpty() && isRegistered) {
                try {
                    this.context.unregisterReceiver(receiver);
                    VideoWidgetLog.Logd(TAG, "unregisterBroadCast: success!");
                    isRegistered = false;
                    release();
                } catch (Exception e) {
                    VideoWidgetLog.Loge(TAG, "unregisterBroadCast exception e = " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reply side of the race, registered for OPEN_HAND_OVER; it reads the HandOverResponseBean
     * parcel and matches its request id against the maps.
     */
    public class OpenHandOverBroadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            VideoWidgetLog.Logd(TAG, "OpenHandOverBroadReceiver onReceive: action = " + action);
            if (!TextUtils.equals("com.vivo.videowidgetmix.OPEN_HAND_OVER", action)) {
                return;
            }

            HandOverResponseBean handOverResponseBean = null;
            // Any failure reading or casting the extra is logged and treated like a missing bean.
            try {
                handOverResponseBean = (HandOverResponseBean) intent.getParcelableExtra(
                        "hand_over_extra");
            } catch (Exception e) {
                VideoWidgetLog.Loge(TAG, "OpenHandOverBroadReceiver onReceive: exception e = " + e.getMessage());
            }

            VideoWidgetLog.Logd(TAG, "OpenHandOverBroadReceiver onReceive: handOverResponseBean = " + handOverResponseBean);
            if (handOverResponseBean == null) {
                VideoWidgetLog.Loge(TAG, "OpenHandOverBroadReceiver onReceive: parcelable null");
                return;
            }

            int requestId = handOverResponseBean.getRequestId();
            // cpId comes from the reply itself, not from the click.
            int cpId = handOverResponseBean.getCpId();
            // Replies whose ids were never issued, or were issued before release, are ignored.
            if (responded == null || !responded.containsKey(requestId) || !jumpParams.containsKey(requestId)) {
                VideoWidgetLog.Loge(TAG, "onReceive: cannot find request id");
                return;
            }

            boolean isOpenDefaultActivity = responded.get(requestId);
            String defaultJumpParam = jumpParams.get(requestId);
            // A false flag means the timeout has not fired: an empty reply opens the default
            // target and a filled one goes through openHandOverActivity. Either way the flag
            // becomes true, so the pending countdown only sets it back.
            if (!isOpenDefaultActivity) {
                if (isEmptyResponse(handOverResponseBean)) {
                    VideoWidgetLog.Logd(TAG, "OpenHandOverBroadReceiver onReceive: isEmptyResponse so startDefaultActivity");
                    startDefaultActivity(context, defaultJumpParam, cpId);
                } else {
                    VideoWidgetLog.Logd(TAG, "OpenHandOverBroadReceiver onReceive: isNotEmptyResponse so openHandOverActivity");
                    openHandOverActivity(context, handOverResponseBean, defaultJumpParam, cpId);
                }
                responded.put(requestId, true);
            } else {
                responded.put(requestId, false);
                VideoWidgetLog.Logd(TAG, "OpenHandOverBroadReceiver onReceive: already open default activity");
            }
        }
    }
}
