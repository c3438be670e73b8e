/*
 * Receives hand-off messages from a linked nearby device through the VSync device-link SDK and
 * turns them into widget cards or delayed deletions. registerReceiver hooks up the IDataReceiver
 * built in the constructor and starts a permanent, auto-connecting scan. Business-data requests
 * are parsed as HandOffBean JSON: protocol 0 builds a CardItemBean and passes it to
 * VideoMixDataManager.addHandOffFromSdk, and any other protocol schedules a JobScheduler job,
 * keyed by cp id, for HandOverJobservice. pendingCallbacks remembers added cards so that a
 * disconnect schedules a staggered delete for each one. requestProgressBean asks a connected
 * device for progress, and unregisterReceiver tears everything down and drops the singleton.
 */
package app.widget;

import app.common.ReflectionUnit;
import app.common.VideoWidgetLog;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vivo.unifyconfig.UnifyConfig;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.VideoMixApplication;
import com.vivo.videowidgetmix.VideoWidgetModel;
import com.vivo.videowidgetmix.data.AppBean;
import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.data.HandOffBean;
import com.vivo.videowidgetmix.data.HandOverRequestBean;
import com.vivo.videowidgetmix.data.HandOverResponseBean;
import com.vivo.videowidgetmix.service.HandOverJobservice;
import com.vivo.vsync.sdk.Callback;
import com.vivo.vsync.sdk.Config;
import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.IDataReceiver;
import com.vivo.vsync.sdk.VSyncClient;
import com.vivo.vsync.sdk.channel.RemoteInfo;
import com.vivo.vsync.sdk.data.Notification;
import com.vivo.vsync.sdk.data.Request;
import com.vivo.vsync.sdk.data.Response;
import com.vivo.vsync.sdk.device.ConnState;
import com.vivo.vsync.sdk.device.IDevice;
import com.vivo.vsync.sdk.device.WrapperStateChange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HandOverManager {
    /**
     * Singleton slot. It is volatile so the double-checked lock in getInstance publishes a fully
     * built manager, and unregisterReceiver resets it to null.
     */
    private static volatile HandOverManager instance;

    private static final Object lock = new Object();

    private final Context context;

    /**
     * These are parallel resource arrays: the name at an index is the fallback title for the cp id
     * at the same index in cpIds, which must be sorted ascending for the binary search in
     * buildCardItem.
     */
    private final String[] cpNames;

    private final int[] cpIds;

    /**
     * Fetched in the constructor, and fetched again lazily if it is null before a job is scheduled
     * or cancelled.
     */
    private JobScheduler jobScheduler;

    /**
     * Maps cp id to web video URL for each card added by protocol 0. A later add for the same cp
     * id overwrites the URL, a delete removes the entry, and a disconnect turns every entry into a
     * delete job and then empties the map.
     */
    private HashMap<Integer, String> pendingCallbacks = new HashMap<>();

    /**
     * Card built by the latest successful buildCardItem; parseHandOffString passes it to the data
     * manager straight afterwards, so it is only meaningful after buildCardItem returned true.
     */
    private CardItemBean pendingBean;

    private final VideoMixDataManager dataManager;

    private IDataReceiver receiver;

    /**
     * Main-thread handler used only for the staggered deletions after a disconnect;
     * unregisterReceiver empties its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Wall-clock time of the last add message that passed buildCardItem, including messages
     * rejected as too fast.
     */
    private long lastHandOffTime;

    /**
     * Wall-clock time of the last delete message, used by that path's own 180 ms debounce.
     */
    private long lastDeleteTime;

    /**
     * Set once initDeviceLink starts the permanent scan, so that unregisterReceiver knows it must
     * cancel the scan.
     */
    private boolean scanning;

    /**
     * Keeps the given context for the manager's lifetime and reads both cp arrays once. The
     * receiver is only created here; nothing reaches it until registerReceiver registers it.
     */
    private HandOverManager(Context applicationContext) {
        this.context = applicationContext;
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        dataManager = VideoMixDataManager.getInstance(applicationContext);
        cpNames = context.getResources().getStringArray(R.array.hand_off_cp_names);
        cpIds = context.getResources().getIntArray(R.array.hand_off_cp_ids);
        VideoWidgetLog.logDebug("HandOverManager", "get from assets Resource cpName = " + Arrays.toString(cpNames) + " cpId = " + Arrays.toString(cpIds));
        receiver = new IDataReceiver() {
            @Override
            public void onReceiveRequest(Request request) {
                // Any exception, such as a null action, is logged and swallowed, so one bad
                // request does not escape into the SDK callback.
                try {
                    // Only business-data requests carry hand-off JSON; every other action is
                    // ignored.
                    if (!request.getAction().equals("ACTION_DEVICE_BUSINESS_DATA")) {
                        return;
                    }
                    String dataParams = request.getDataParams();
                    String remotePadId = null;
                    // The sender's id comes from the origin info and ends up as the bean's device
                    // id; the remote id is only logged.
                    String deviceId = request.getOriginInfo() != null ? request.getOriginInfo().getDeviceId() : null;
                    StringBuilder builder = new StringBuilder();
                    builder.append("HandOffServer receive Request data:");
                    builder.append(dataParams);
                    builder.append(" phoneDeviceId = ");
                    builder.append(deviceId);
                    builder.append(" remotePadId = ");
                    if (request.getRemoteInfo() != null) {
                        remotePadId = request.getRemoteInfo().getDeviceId();
                    }
                    builder.append(remotePadId);
                    VideoWidgetLog.logDebug("HandOverManager", builder.toString());
                    parseHandOffString(dataParams, deviceId);
                } catch (Exception e) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("onReceiveRequest: exception = ");
                    builder.append(e.getMessage());
                    VideoWidgetLog.logError("HandOverManager", builder.toString());
                }
            }

            @Override
            public void onReceiveNotification(Notification notification) {
                try {
                    String action = notification.getAction();
                    // 0: dynamic, 1: found, 2: business data, 3: init success
                    int actionType = -1;
                    // Each case checks again with equals, so only an exact action name sets
                    // actionType; anything else stays -1 and matches none of the branches below.
                    switch (action.hashCode()) {
                        case -1434747107:
                            if (action.equals("ACTION_INIT_SUCCESS")) {
                                actionType = 3;
                            }
                            break;
                        case -1043957665:
                            if (action.equals("ACTION_DEVICE_DYNAMIC")) {
                                actionType = 0;
                            }
                            break;
                        case -946658039:
                            if (action.equals("ACTION_DEVICE_BUSINESS_DATA")) {
                                actionType = 2;
                            }
                            break;
                        case 550189986:
                            if (action.equals("ACTION_DEVICE_FOUND")) {
                                actionType = 1;
                            }
                            break;
                    }
                    if (actionType == 3) {
                        VideoWidgetLog.logDebug("HandOverManager", "onReceiveNotification: DeviceLinkManager init success.");
                    } else if (actionType == 1) {
                        VideoWidgetLog.logDebug("HandOverManager", "ACTION_DEVICE_FOUND:");
                    } else if (actionType == 2) {
                        VideoWidgetLog.logDebug("HandOverManager", "ACTION_DEVICE_BUSINESS_DATA:");
                    } else if (actionType == 0) {
                        VideoWidgetLog.logDebug("HandOverManager", "ACTION_DEVICE_DYNAMIC:");
                        // The sub-data of a dynamic notification is cast to WrapperStateChange. A
                        // missing wrapper, device or connection state ends the handling quietly.
                        WrapperStateChange wrapperStateChange = (WrapperStateChange) notification.getSubData();
                        if (wrapperStateChange == null) {
                            return;
                        }
                        IDevice device = wrapperStateChange.getDevice();
                        if (device == null) {
                            return;
                        }
                        ConnState connState = device.getConnState();
                        if (connState == null) {
                            return;
                        }
                        int state = connState.getState();
                        if (state == ConnState.CONNECTED.getState()) {
                            VideoWidgetLog.logDebug("HandOverManager", "onReceiveNotification: state is connected.");
                        } else if (state == ConnState.DISCONNECTED.getState()) {
                            VideoWidgetLog.logDebug("HandOverManager", "onReceiveNotification: state is disconnected.");
                            // Delete jobs are posted 10 s apart, so with three remembered cards
                            // they are scheduled after 0, 10000 and 20000 ms.
                            int delay = 0;
                            for (Map.Entry<Integer, String> entry : pendingCallbacks.entrySet()) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scheduleDeleteJob(context, entry.getKey(), entry.getValue());
                                    }
                                }, delay);
                                delay += 10000;
                            }
                            // The map is emptied at once, so a later disconnect does not schedule
                            // these cards again.
                            clearCallbacks();
                        }
                    }
                } catch (Exception e) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("onReceiveNotification: exception = ");
                    builder.append(e.getMessage());
                    VideoWidgetLog.logError("HandOverManager", builder.toString());
                }
            }
        };

    }

    /**
     * Validates a received bean and stores the resulting card in pendingBean, returning true only
     * when a card was stored. When a UnifyConfig exists, the cp id must belong to a
     * hand-over-supported app. A missing title is filled from the cp name resources, and a missing
     * subtitle from a format string with the model name.
     */
    private boolean buildCardItem(HandOffBean bean) {
        VideoWidgetLog.logDebug("HandOverManager", "generateCardItemBean: ");
        if (bean == null) {
            return false;
        }
        String webVideoUrl = bean.getVideoWebUrl();
        String videoTitle = bean.getVideoTitle();
        String subTitle = bean.getVideoSubTitle();
        String modelName = bean.getModelName();
        int cpId = bean.getCpId();
        UnifyConfig config = VideoMixApplication.getUnifyConfig();
        // Without a UnifyConfig the support check is skipped and the bean goes straight to the
        // title and subtitle fallbacks.
        if (config != null) {
            List<AppBean> handOverSupportAppbeans = config.getHandOverSupportAppBeans();
            boolean findCp = false;
            VideoWidgetLog.logDebug("HandOverManager", "generateCardItemBean: cpId = " + cpId);
            if (handOverSupportAppbeans == null) {
                return false;
            }
            Iterator<AppBean> it = handOverSupportAppbeans.iterator();
            while (true) {
                if (it.hasNext()) {
                    AppBean appbean = it.next();
                    // only the first bean with this cpId decides
                    if (appbean.getCpId() == cpId) {
                        // The cp counts as supported when the matching app is the named video
                        // player, or when the bean carries a web URL. For example, a cp id that
                        // matches another app and has an empty web URL is rejected.
                        findCp = "com.android.VideoPlayer".equals(appbean.getAppName()) || !TextUtils.isEmpty(webVideoUrl);
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!findCp) {
                VideoWidgetLog.logDebug("HandOverManager", "generateCardItemBean can not find Cp!");
                return false;
            }
        }
        if (TextUtils.isEmpty(videoTitle)) {
            int[] ids = cpIds;
            if (ids == null || ids.length == 0) {
                return false;
            }
            // A cp id missing from cpIds gives a negative index and rejects the bean. The index is
            // then used in cpNames, so both arrays must share order and length.
            int index = Arrays.binarySearch(ids, cpId);
            if (index < 0) {
                return false;
            }
            String[] names = cpNames;
            if (names == null || names.length == 0) {
                return false;
            }
            bean.setVideoTitle(names[index]);
        }
        // A subtitle is only built when there is a model name to put into the format string.
        if (TextUtils.isEmpty(subTitle) && !TextUtils.isEmpty(modelName)) {
            bean.setVideoSubTitle(String.format(context.getString(R.string.video_widget_default_oppo_key), new Object[]{modelName}));
        }
        // Besides the bean's fields, the card gets the fixed values 0, -1 and -1, the current
        // wall-clock time, and the device id set by parseHandOffString.
        pendingBean = new CardItemBean(bean.getCpId(), 0, bean.getVideoUrl(), bean.getVideoWebUrl(), bean.getIconUrl(), bean.getCoverUrl(), bean.getVideoTitle(), bean.getVideoSubTitle(), bean.getJumpParam(), bean.getJumpListParam(), -1, -1, System.currentTimeMillis(), bean.getDeviceId());
        return true;
    }

    /**
     * Double-checked locking over lock. Only the first call's context is kept; the arguments of
     * later calls are ignored.
     */
    public static HandOverManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new HandOverManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Starts the device-link SDK with this app's service id, with permanent scanning and
     * auto-connect turned on.
     */
    private void initDeviceLink() {
        DeviceLinkManager.getInstance().init(VideoMixApplication.getInstance(), new Config.Builder()
                .serviceId("com.vivo.videowidgetmix.SERVICE")
                .permanentScan(true)
                .autoConnect(true)
                .setFileCachePatch("/sdcard/rcvd/")
                .build());
        // permanentScan: the scan runs until unregisterReceiver cancels it.
        scanning = true;
    }

    /**
     * Handles one hand-off JSON message. Nothing happens when the string is empty or the user's
     * hand-off setting is off.
     */
    private void parseHandOffString(String handOffString, String deviceId) {
        if (TextUtils.isEmpty(handOffString)) {
            return;
        }
        boolean settingOn = VideoWidgetModel.getInstance(context).isHandOffEnabled();
        if (!settingOn) {
            StringBuilder builder = new StringBuilder();
            builder.append("parseHandOffString: settingOn = ");
            builder.append(settingOn);
            VideoWidgetLog.logDebug("HandOverManager", builder.toString());
            return;
        }
        Gson gson = VideoMixApplication.getGson();
        try {
            // Malformed JSON, or a null result that then fails on setDeviceId, lands in the catch
            // below and is only logged.
            HandOffBean handOverBean = gson.fromJson(handOffString, HandOffBean.class);
            handOverBean.setDeviceId(deviceId);
            // buildCardItem runs before the protocol is checked, so a delete message may also
            // replace pendingBean; only the add path reads it.
            boolean isBuildCard = buildCardItem(handOverBean);
            int protocol = handOverBean.getProtocol();
            VideoWidgetLog.logDebug("HandOverManager", "parseHandOffString: protocol = " + protocol);
            // Protocol 0 adds a card; any other value is treated as a delete.
            if (protocol == 0) {
                if (isBuildCard) {
                    long currentTime = System.currentTimeMillis();
                    // Debounce: a message arriving within 180 ms of the previous one is dropped
                    // but still moves lastHandOffTime. For example, with the last message at 0,
                    // messages at 100 and 250 are both dropped (250 is only 150 ms after 100), and
                    // one at 500 goes through.
                    if (currentTime - lastHandOffTime < 180) {
                        VideoWidgetLog.logDebug("HandOverManager", "parseHandOffString addHandOffFromSdk but too fast!");
                        lastHandOffTime = currentTime;
                        return;
                    }
                    VideoWidgetLog.logDebug("HandOverManager", "parseHandOffString addHandOffFromSdk: ");
                    if (dataManager != null) {
                        // The widget sort list is copied into a new ArrayList before it is passed
                        // on.
                        List widgetBeans = VideoWidgetModel.getInstance(context).getWidgetManager().getSortList();
                        dataManager.addHandOffFromSdk(handOverBean.getCpId(), pendingBean, new ArrayList<>(widgetBeans));
                        // Remembered so that a later disconnect can schedule a delete for this cp
                        // id; this only happens when the data manager exists.
                        pendingCallbacks.put(handOverBean.getCpId(), handOverBean.getVideoWebUrl());
                    }
                    lastHandOffTime = currentTime;
                    return;
                }
                return;
            }
            long currentTime2 = System.currentTimeMillis();
            // Delete messages have their own 180 ms debounce, following the same rules as adds.
            if (currentTime2 - lastDeleteTime < 180) {
                VideoWidgetLog.logDebug("HandOverManager", "parseHandOffString startDeleteHandOver but too fast!");
                lastDeleteTime = currentTime2;
                return;
            }
            VideoWidgetLog.logDebug("HandOverManager", "parseHandOffString startDeleteHandOver: ");
            // The removal is scheduled for later rather than done now, and the cp id is forgotten
            // so a disconnect does not schedule it a second time.
            scheduleDeleteJob(context, handOverBean.getCpId(), handOverBean.getVideoWebUrl());
            pendingCallbacks.remove(handOverBean.getCpId());
            lastDeleteTime = currentTime2;
        } catch (Exception e) {
            VideoWidgetLog.logError("HandOverManager", "parseHandOffString exception = " + e.getMessage());
        }
    }

    /**
     * Schedules HandOverJobservice with the cp id as the job id. A new job for the same cp id
     * therefore replaces a pending one, and cancelExistJob can find the job by that id. The web
     * URL travels in the extras under web_video_url_extra.
     */
    private void scheduleDeleteJob(Context context, int cpId, String webVideoUrl) {
        if (jobScheduler == null) {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        JobInfo.Builder builder = new JobInfo.Builder(cpId, new ComponentName(context, HandOverJobservice.class));
        // The defaults are 10 and 11 minutes in milliseconds, matching the fallback strings 600000
        // and 660000 passed to the property reads below.
        int minimumLatency = 10 * 60 * 1000;
        int overrideDeadline = 11 * 60 * 1000;
        try {
            String latencyKey = "vivo.videowidgetmix.minimumlatency";
            minimumLatency = Integer.parseInt(ReflectionUnit.getSystemString(latencyKey, "600000"));
            String deadlineKey = "vivo.videowidgetmix.overridedeadline";
            overrideDeadline = Integer.parseInt(ReflectionUnit.getSystemString(deadlineKey, "660000"));
        } catch (Exception e) {
            VideoWidgetLog.logError("HandOverManager", "getSystemProperties exception: e = " + e.getMessage());
        }
        builder.setMinimumLatency((long) minimumLatency).setOverrideDeadline((long) overrideDeadline);
        VideoWidgetLog.logDebug("HandOverManager", "startDeleteHandOver: minimumLatency = " + minimumLatency + " overrideDeadline = " + overrideDeadline);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("web_video_url_extra", webVideoUrl);
        builder.setExtras(extras);
        JobInfo jobInfo = builder.build();
        VideoWidgetLog.logDebug("HandOverManager", "schedule startDeleteHandOver job cpId = " + cpId + " webVideoUrl = " + webVideoUrl);
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Cancels the delayed delete job for this cp id while it is still pending; if there is no such
     * job, it is only logged.
     */
    public void cancelExistJob(int cpId) {
        if (context == null) {
            return;
        }
        if (jobScheduler == null) {
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        JobInfo jobInfo = jobScheduler.getPendingJob(cpId);
        StringBuilder builder = new StringBuilder();
        builder.append("cancelExistJob: cpid = ");
        builder.append(cpId);
        builder.append(" jobInfo = ");
        builder.append(jobInfo);
        VideoWidgetLog.logDebug("HandOverManager", builder.toString());
        if (jobInfo != null) {
            jobScheduler.cancel(cpId);
        }
    }

    public void disconnectNowDevice() {
        IDevice nowDevice = DeviceLinkManager.getInstance().getNowDevice();
        if (nowDevice != null) {
            DeviceLinkManager.getInstance().disconnectDevice(nowDevice);
        }
    }

    /**
     * After unregisterReceiver the receiver is null and the singleton is dropped, so call this on
     * a fresh instance from getInstance.
     */
    public void registerReceiver() {
        DeviceLinkManager.getInstance().registerDataReceiver(receiver);
        initDeviceLink();
    }

    /**
     * Detaches and drops the receiver, cancels the scan if initDeviceLink started one, removes
     * staggered delete runnables that have not run yet, and clears the singleton so the next
     * getInstance builds a new manager.
     */
    public void unregisterReceiver() {
        if (receiver != null) {
            DeviceLinkManager.getInstance().unregisterDataReceiver(receiver);
            receiver = null;
        }
        if (scanning) {
            VideoWidgetLog.logDebug("HandOverManager", "cancelScanService");
            DeviceLinkManager.getInstance().cancelScanService("com.vivo.videowidgetmix.SERVICE");
        }
        handler.removeCallbacksAndMessages(null);
        instance = null;
    }

    /**
     * Asks the device with the given id for progress on a cp id and reports through callback. The
     * callback gets the parsed reply, or an empty bean built from cpId and sourceId when the
     * device is unknown or not connected, when the request cannot be sent, or when the reply does
     * not parse.
     */
    public void requestProgressBean(final String requestDeviceId, final int cpId, final int sourceId, final HandOverCallback callback) {
        StringBuilder builder = new StringBuilder();
        builder.append("requestProgressBean: requestDeviceId = ");
        builder.append(requestDeviceId);
        builder.append(" cpId = ");
        builder.append(cpId);
        builder.append(" requestId = ");
        builder.append(sourceId);
        VideoWidgetLog.logDebug("HandOverManager", builder.toString());
        // Only devices the SDK currently lists are searched, and the first one with an equal id
        // wins.
        List<IDevice> devices = DeviceLinkManager.getInstance().getDevices();
        VideoWidgetLog.logDebug("HandOverManager", "requestProgressBean: getDevices = " + devices);
        boolean isDeviceFind = false;
        IDevice foundDevice = null;
        if (devices != null) {
            Iterator<IDevice> it = devices.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                IDevice device = it.next();
                if (TextUtils.equals(device.getDeviceId(), requestDeviceId)) {
                    isDeviceFind = true;
                    foundDevice = device;
                    break;
                }
            }
        }
        VideoWidgetLog.logDebug("HandOverManager", "requestProgressBean: isDeviceFound = " + isDeviceFind + " foundDevice = " + foundDevice);
        if (!isDeviceFind || foundDevice == null) {
            VideoWidgetLog.logDebug("HandOverManager", "requestProgressBean: device not found.");
            if (callback != null) {
                callback.onResult(HandOverResponseBean.generateEmptyBean(cpId, sourceId));
            }
        } else if (foundDevice.getConnState() == ConnState.CONNECTED) {
            VideoWidgetLog.logDebug("HandOverManager", "requestProgressBean: device has already connected.");
            try {
                RemoteInfo remoteInfo = new RemoteInfo();
                remoteInfo.setDeviceId(requestDeviceId);
                remoteInfo.setServiceId("com.vivo.videowidgetmix.SERVICE");
                HandOverRequestBean requestBean = new HandOverRequestBean(cpId, sourceId);
                String dataParams = VideoMixApplication.getGson().toJson(requestBean);
                Request request = new Request.Builder().action("ACTION_DEVICE_BUSINESS_DATA").remoteInfo(remoteInfo).dataParams(dataParams).build();
                VideoWidgetLog.logDebug("HandOverManager", "requestProgressBean: callAsync startTime = " + System.currentTimeMillis());
                // The result arrives only through this callback; if the SDK never responds, the
                // caller's callback is never invoked.
                VSyncClient.getInstance().callAsync(request, new Callback() {
                    @Override
                    public void onResponse(Response response) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("requestProgressBean: ");
                        builder.append("onResponse: response = ");
                        builder.append(response);
                        builder.append(" and callAsync endTime = ");
                        builder.append(System.currentTimeMillis());
                        VideoWidgetLog.logDebug("HandOverManager", builder.toString());
                        HandOverResponseBean handOverResponseBean = null;
                        try {
                            // A parse failure leaves the bean null, and the code below answers
                            // with an empty bean instead.
                            handOverResponseBean = VideoMixApplication.getGson().fromJson(response.getDataParams(), HandOverResponseBean.class);
                        } catch (Exception e) {
                            VideoWidgetLog.logError("HandOverManager", "requestProgressBean: onResponse: Exception e = " + e.getMessage());
                        }
                        if (handOverResponseBean != null && callback != null) {
                            callback.onResult(handOverResponseBean);
                        } else if (handOverResponseBean == null && callback != null) {
                            callback.onResult(HandOverResponseBean.generateEmptyBean(cpId, sourceId));
                        }
                    }
                });
            } catch (Exception e) {
                VideoWidgetLog.logError("HandOverManager", "requestProgressBean: callAsync exception e = " + e.getMessage());
                if (callback != null) {
                    callback.onResult(HandOverResponseBean.generateEmptyBean(cpId, sourceId));
                }
            }
        } else {
            VideoWidgetLog.logDebug("HandOverManager", "requestProgressBean: device found but is disconnect.");
            if (callback != null) {
                callback.onResult(HandOverResponseBean.generateEmptyBean(cpId, sourceId));
            }
        }
    }

    /**
     * Only forgets the remembered cards; jobs that are already scheduled stay in place.
     */
    public void clearCallbacks() {
        pendingCallbacks.clear();
    }

    /**
     * Receives the result of requestProgressBean.
     */
    public interface HandOverCallback {
        void onResult(HandOverResponseBean handOverResponseBean);
    }
}
