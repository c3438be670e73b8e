/*
 * Collects card data for a video widget from several installed partner apps and hands the merged
 * result to VideoMixDataManager. initData loads the app list from OtherAppStore, and
 * onAppItemsLoaded builds sortList, the ordered cpIds the user selected, before starting a
 * connection round with connectVideoPathwayService. Each round binds the pathway service of each
 * listed app; handleConnected reads its authorization, login and isYoung state, and
 * pathwayCallback.onResult delivers recommended videos into allDataMap. connectedStateMap tracks
 * which packages have finished; when all have, or when a delayed MessageHandler message fires,
 * finalizeDataMap sends everything to the repository and the services are unbound. Package
 * broadcasts, push updates and the box slot under cpId 10000 (served by MysteryDataManager) send
 * single-app updates outside these rounds.
 */
package app.widget;

import app.common.HeavyWorkExecutor;
import app.common.VCodeReporter;
import app.common.VideoWidgetLog;
import app.common.WidgetPrefs;
import app.common.WidgetUtil;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import app.mystery.MysteryDataManager;
import app.mystery.OtherAppStore;
import app.pathway.VideoPathwayCallback;
import app.pathway.VideoPathwayService;

import com.vivo.unifyconfig.UnifyConfig;
import com.vivo.videopathway.RequestResultBean;
import com.vivo.videopathway.data.VideoDataBean;
import com.vivo.videowidgetmix.VideoMixApplication;
import com.vivo.videowidgetmix.VideoWidgetModel;
import com.vivo.videowidgetmix.data.AppBean;
import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.data.OtherAppItemBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoMixManager {
    private static final String TAG = "VideoMixDealWithDataManager";
    /**
     * Settings.System key read by updateConnectInterval; a value of exactly 1 selects the short
     * polling interval, and any other value or a missing key selects the normal one.
     */
    private static final String DEBUG_VIDEO_MIX_CONNECT_SERVICE = "debug_video_mix_connect_service";
    /**
     * Polling interval in milliseconds: 60 * 60 * 1000 = 3,600,000, one hour.
     */
    private static final int NORMAL_CONNECT_SERVICE_INTERVAL = 60 * 60 * 1000;
    /**
     * Debug polling interval: 10 * 1000 = 10,000 ms.
     */
    private static final int DEBUG_CONNECT_SERVICE_INTERVAL = 10 * 1000;
    /**
     * Marks an app that is not selected (its sort field) and, in dealWithOtherAppStatus, a call
     * that supplies no isYoung value.
     */
    private static final int INVALID_VALUE = -1;
    private static final String METHOD_IS_AUTHORIZED = "isAuthorized"; //是否已授权接口
    private static final String METHOD_IS_LOGIN = "isLogin"; //是否已登录接口
    private static final String METHOD_REQUEST_DATA = "requestData"; //获取推荐卡片数据接口
    /**
     * MessageHandler codes: CANCEL unbinds the services, SHOW runs finalizeDataMap, and UPDATE
     * starts a new connection round with the sort list stored by setPendingSort.
     */
    private static final int PENDING_REPORT_CALL_CANCEL = 1001; // 解绑服务
    private static final int PENDING_REPORT_CALL_SHOW = 1002; // 数据加工排序
    private static final int PENDING_REPORT_CALL_UPDATE = 1003; // 绑定服务更新数据

    /**
     * Minimum gap in milliseconds between manual refreshes; connectVideoPathwayService also resets
     * the clock, so any connection round blocks a manual refresh for this long.
     */
    private static final int MANUAL_REFRESH_INTERVAL = 5000;
    private static final int MYSTERY_QUERY_INTERVAL = 2000; // 盲盒拆盒间隔
    /**
     * Default delay in milliseconds before a round is finalized and its services are
     * force-unbound; used whenever a caller passes unsetDelay.
     */
    private static final int CONNECT_CP_SERVICE_INTERVAL = 3000;

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile VideoMixManager sInstance = null;
    private static final Object sLock = new Object();

    private MysteryDataManager mysteryLoader;
    private VideoWidgetModel.VideoWidgetCallback widgetListener;
    private ServiceConnection serviceConnection;
    /**
     * One flag covers every service bound in a round, because all binds share serviceConnection
     * and are undone with a single unbindService call.
     */
    private boolean isBound; //绑定服务状态
    private boolean forceUpdate; //是否强制刷新desk
    private boolean forceMysteryUpdate; //是否强制刷新盲盒
    private int defaultDelay = CONNECT_CP_SERVICE_INTERVAL;
    /**
     * Sentinel delay; connectVideoPathwayService swaps it for defaultDelay.
     */
    private int unsetDelay = -1;
    /**
     * SystemClock.elapsedRealtime value from the latest bind attempt; pollConnectService compares
     * against it, so changes to the wall clock do not affect polling.
     */
    private long lastConnectTime;
    private long connectInterval = NORMAL_CONNECT_SERVICE_INTERVAL;
    /**
     * Start times of the data requests per cpId, used by recordRequestTime; 0 means no request is
     * outstanding, and resetRequestTimes zeroes them on each unbind.
     */
    private long lastRequest10001Time;
    private long lastRequest10002Time;
    private long lastRequest10003Time;
    private long lastRequest10004Time;
    private long lastRefreshTime; //上次手动刷新时间
    public VideoPathwayCallback pathwayCallback;
    private VideoMixDataManager cardRepository;
    /**
     * Every configured partner app with its persisted state; an entry whose sort is -1 is not
     * selected, and any other value is its position.
     */
    private List<OtherAppItemBean> allOtherAppItems = new ArrayList<>();
    /**
     * Ordered cpIds the user selected, which can include the box slot 10000; finalizeDataMap moves
     * 10000 to the end.
     */
    private List<Integer> sortList = new ArrayList<>();
    /**
     * Cards gathered during one connection round, keyed by cpId; connectVideoPathwayService clears
     * it at the start and finalizeDataMap clears it after handing over a copy.
     */
    private HashMap<Integer, List<CardItemBean>> allDataMap = new HashMap<>();
    /**
     * Package name to finished flag for the current round; a bind sets false and
     * markConnectionDone sets true.
     */
    private HashMap<String, Boolean> connectedStateMap = new HashMap<>();
    /**
     * Copy-on-write because convertRequestResults adds box cards from binder callbacks while
     * finalizeDataMap copies and clears the list.
     */
    private CopyOnWriteArrayList<CardItemBean> mysteryCardItems = new CopyOnWriteArrayList<>();
    private MessageHandler handler;
    private OtherAppStore appItemDatabase;
    private Context context;
    /**
     * Set only when box query results arrive, so the two-second throttles count from the last
     * result, not from the last request.
     */
    private long lastMysteryQueryTime;
    private SettingObserver settingObserver;

    /**
     * Keeps the application context so the singleton does not hold an Activity. Both Handlers
     * built here bind to the looper of the calling thread, so the first getInstance call must come
     * from a thread that has one.
     */
    public VideoMixManager(Context context) {
        this.context = context.getApplicationContext();
        cardRepository = VideoMixDataManager.getInstance(this.context);
        updateConnectInterval();
        ContentResolver resolver = this.context.getContentResolver();
        // Same key as DEBUG_VIDEO_MIX_CONNECT_SERVICE; a change to it runs updateConnectInterval
        // again through SettingObserver.
        Uri uri = Settings.System.getUriFor("debug_video_mix_connect_service");
        settingObserver = new SettingObserver();
        resolver.registerContentObserver(uri, true, settingObserver);
        handler = new MessageHandler(this);

        // Binder stub that each bound service calls with request results; it runs on a binder
        // thread, which is why writes to allDataMap lock the manager.
        pathwayCallback = new VideoPathwayCallback.Stub() {
            @Override
            public void onResult(String pkg, List<RequestResultBean> listData) throws RemoteException {
                // A null list still marks the package finished, so the round does not have to wait
                // for the timeout.
                if (listData == null) {
                    VideoWidgetLog.logDebug(TAG, "onResult: beanList is null and pkg = " + pkg);
                    markConnectionDone(pkg);
                    return;
                }
                VideoWidgetLog.logDebug(TAG, "pkg : " + pkg + "\tonResult.VideoData : " + listData.toString());
                List<RequestResultBean> filterList = new ArrayList<>();
                for (RequestResultBean bean : listData) {
                    // Keeps only data types 1 to 4; for example, types [1, 5, 3] leave [1, 3].
                    // removeAll changes the list the service passed in.
                    if (bean.getDataType() > 4 || bean.getDataType() < 1) {
                        VideoWidgetLog.logDebug(TAG, "onResult: beanList is Illegal type");
                        filterList.add(bean);
                    }
                }
                listData.removeAll(filterList);

                // A package that WidgetUtil cannot map returns -1 and is marked finished without
                // storing anything.
                int cpId = WidgetUtil.getCpidFromPkgName(pkg);
                if (cpId == -1) {
                    markConnectionDone(pkg);
                    return;
                }
                // convertRequestResults only converts data for the first matching app whose sort
                // is not -1, so results for an unselected app produce an empty map and nothing is
                // stored.
                List<RequestResultBean> filterListData = WidgetUtil.filterValidBeans(listData, cpId, VideoMixManager.this.context, false);
                Map<Integer, List<CardItemBean>> map = convertRequestResults(pkg, filterListData, false);
                // Locks the same monitor as the synchronized connectVideoPathwayService and
                // finalizeDataMap, which clear and read this map.
                synchronized (VideoMixManager.this) {
                    for (Map.Entry<Integer, List<CardItemBean>> entry : map.entrySet()) {
                        allDataMap.put(entry.getKey(), entry.getValue());
                    }
                }
                // With isRequest false this reports the time elapsed since registerCallback
                // recorded the start for this cpId.
                recordRequestTime(cpId, false, false);
                markConnectionDone(pkg);
            }

            @Override
            public void onStateChanged(String pkg, boolean isAuthorized, boolean isLogin) throws RemoteException {
                // Ignore
            }
        };

        serviceConnection = new ServiceConnection() {
            // Binding finished; the remote calls are handed to HeavyWorkExecutor because each one
            // blocks on the other app's process.
            @Override
            public void onServiceConnected(final ComponentName name, IBinder service) {
                VideoWidgetLog.logDebug(TAG, "onServiceConnected:  getPackageName = " + name.getPackageName());
                final VideoPathwayService videoPathwayService = VideoPathwayService.Stub.asInterface(service);

                HeavyWorkExecutor.getInstance().post(() -> handleConnected(videoPathwayService, name));
            }

            // Reads the app's state, stores a status card or asks for data, and marks the package
            // finished only when no data request is outstanding.
            private void handleConnected(final VideoPathwayService videoPathwayService, final ComponentName name) {
                try {
                    // Every reported time is measured from isAuthorizedStart, so the login figure
                    // includes the isAuthorized call and the isYoung figure includes both earlier
                    // calls.
                    long isAuthorizedStart = System.currentTimeMillis();
                    boolean isAuthorized = videoPathwayService.isAuthorized();
                    long isAuthorizedEnd = System.currentTimeMillis();
                    boolean isLogin = videoPathwayService.isLogin();
                    long isLoginEnd = System.currentTimeMillis();
                    boolean isYoung = videoPathwayService.isYoung();
                    long isYoungEnd = System.currentTimeMillis();
                    int cpId = WidgetUtil.getCpidFromPkgName(name.getPackageName());
                    VCodeReporter.getInstance(VideoMixManager.this.context).reportCpInterfaceTime(cpId, METHOD_IS_AUTHORIZED, String.valueOf(isAuthorizedEnd - isAuthorizedStart));
                    VCodeReporter.getInstance(VideoMixManager.this.context).reportCpInterfaceTime(cpId, METHOD_IS_LOGIN, String.valueOf(isLoginEnd - isAuthorizedStart));
                    VCodeReporter.getInstance(VideoMixManager.this.context).reportCpInterfaceTime(cpId, "isYoung", String.valueOf(isYoungEnd - isAuthorizedStart));
                    VideoWidgetLog.logDebug(TAG, "onServiceConnected isAuthorized: " + isAuthorized + " isLogin = " + isLogin + " isYoung = " + isYoung);

                    if (widgetListener != null) {
                        widgetListener.onStateChanged(name.getPackageName(), isAuthorized, isLogin);
                    }
                    // isYoung is passed as 1 or 0, never -1, so dealWithOtherAppStatus always
                    // updates the stored young flag and may pick the young card type.
                    Map<Integer, List<CardItemBean>> listMap = dealWithOtherAppStatus(name.getPackageName(), isAuthorized, isLogin, (isYoung ? 1 : 0));
                    // Null means the app is unknown, unselected, or authorized and logged in with
                    // no change. A selected app then gets a data request and stays pending until
                    // onResult; any other package stays pending until the delayed messages close
                    // the round.
                    if (listMap == null) {
                        for (OtherAppItemBean itemBean : allOtherAppItems) {
                            if (TextUtils.equals(itemBean.getPkgName(), name.getPackageName()) && sortList.contains(itemBean.getCpId())) {
                                videoPathwayService.registerCallback(pathwayCallback);
                                recordRequestTime(cpId, true, false);
                                return;
                            }
                        }
                        return;
                    }
                    for (Map.Entry<Integer, List<CardItemBean>> map : listMap.entrySet()) {
                        // A single entry with an empty list means the state changed to authorized
                        // and logged in; the empty list goes in as a placeholder and fresh data is
                        // requested, so the package is not marked finished here.
                        if (listMap.size() == 1) {
                            List<CardItemBean> valueBeans = map.getValue();
                            if (valueBeans != null && valueBeans.size() == 0) {
                                for (OtherAppItemBean itemBean : allOtherAppItems) {
                                    if (TextUtils.equals(itemBean.getPkgName(), name.getPackageName()) && sortList.contains(itemBean.getCpId())) {
                                        synchronized (VideoMixManager.this) {
                                            allDataMap.put(map.getKey(), valueBeans);
                                        }
                                        videoPathwayService.registerCallback(pathwayCallback);
                                        recordRequestTime(cpId, true, false);
                                        break;
                                    }
                                }
                                return;
                            }
                        }
                        // Otherwise the entry holds one status card, for example type -100 when
                        // the app is not authorized; it is stored and the package finishes without
                        // a data request.
                        synchronized (VideoMixManager.this) {
                            allDataMap.put(map.getKey(), map.getValue());
                        }
                        markConnectionDone(name.getPackageName());
                        break;
                    }
                } catch (RemoteException e) {
                    VideoWidgetLog.logError(TAG, "onServiceConnected RemoteException e = " + e.getMessage());
                    markConnectionDone(name.getPackageName());
                }
            }

            // The disconnect callbacks only log; isBound and connectedStateMap are left unchanged
            // here, and the delayed CANCEL and SHOW messages still close the round.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                VideoWidgetLog.logDebug(TAG, "onServiceDisconnected:  " + name.getPackageName());
            }

            @Override
            public void onBindingDied(ComponentName name) {
                VideoWidgetLog.logDebug(TAG, "onBindingDied:  " + name.getPackageName());
            }

            @Override
            public void onNullBinding(ComponentName name) {
                VideoWidgetLog.logDebug(TAG, "onNullBinding:" + name.toString());
            }
        };
    }

    /**
     * Runs updateConnectInterval again whenever the debug setting or a URI under it changes.
     */
    class SettingObserver extends ContentObserver {
        public SettingObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateConnectInterval();
        }
    }

    /**
     * Example: a stored value of 1 gives 10,000 ms; 0 or any other value gives 3,600,000 ms.
     */
    private void updateConnectInterval() {
        int flag = Settings.System.getInt(context.getContentResolver(), DEBUG_VIDEO_MIX_CONNECT_SERVICE, 0);
        boolean isDebug = flag == 1;
        VideoWidgetLog.logDebug(TAG, "setConnectServiceTimeInterval: isDebug = " + isDebug);
        connectInterval = (isDebug ? DEBUG_CONNECT_SERVICE_INTERVAL : NORMAL_CONNECT_SERVICE_INTERVAL);
    }

    /**
     * Double-checked locking on sLock; the context passed to the first call wins, and later calls
     * ignore their argument until destroy clears sInstance.
     */
    public static VideoMixManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new VideoMixManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the live list, not a copy, so callers see every later change.
     */
    public List<Integer> getSortList() {
        return sortList;
    }

    public VideoMixDataManager getRepository() {
        return cardRepository;
    }

    /**
     * appItemDatabase is created only here, so this must run before updateSortItemList,
     * convertRequestResults or the package handlers persist anything.
     */
    public void initData() {
        // 初始化DB
        appItemDatabase = new OtherAppStore(context);
        // If the on-shelf list is empty or null, the config is initialized once and read again.
        ArrayList<AppBean> notInstallPathWaySupportAppBeans = UnifyConfig.getInstance(context).getOnShelfAppBeans();
        if (notInstallPathWaySupportAppBeans == null || notInstallPathWaySupportAppBeans.isEmpty()) {
            // 已上架列表为空时，主动触发一次UnifyConfig
            UnifyConfig.getInstance(context).initUnifyConfig();
            notInstallPathWaySupportAppBeans = UnifyConfig.getInstance(context).getOnShelfAppBeans();
        }
        VideoWidgetLog.logDebug(TAG, "initData: notCheckInstallPathWaySupportAppBeans = " + notInstallPathWaySupportAppBeans);
        appItemDatabase.setListener(new OtherAppStore.DataListener() {
            @Override
            public void onDataUpdated(List<OtherAppItemBean> notInstallPathWaySupportApp) {
                onAppItemsLoaded(notInstallPathWaySupportApp);
            }
        });
        // The result arrives through the listener above, which calls onAppItemsLoaded.
        appItemDatabase.syncOtherApps(notInstallPathWaySupportAppBeans);
    }

    /**
     * Rebuilds sortList and allOtherAppItems from the stored list. Apps no longer installed are
     * reset to unselected, not authorized and not logged in, and persisted. Every installed app is
     * queued for a connection, and selected ones are ordered by their stored sort.
     */
    private void onAppItemsLoaded(List<OtherAppItemBean> notInstallPathWaySupportApp) {
        sortList.clear();
        allOtherAppItems.clear();
        allOtherAppItems.addAll(notInstallPathWaySupportApp);

        List<Integer> initNeedConnectCpIdList = new ArrayList<>();
        List<OtherAppItemBean> initAssistantAppList = new ArrayList<>();
        HashMap<Integer, Integer> settingMap = new HashMap<>();
        boolean isNeedUpdate = false;

        // 补充cpId
        for (OtherAppItemBean item : allOtherAppItems) {
            if (!WidgetUtil.isPackageInstalled(context, item.getPkgName())) {
                // isNeedUpdate turns true only when an uninstalled app still held a sort, so the
                // repository order is rewritten only in that case.
                if (item.getSort() != INVALID_VALUE) {
                    isNeedUpdate = true;
                }
                // Writes to the store only when something actually changes.
                if (item.isAuthorize() || item.isLogin() || item.getSort() != -1) {
                    item.setSort(INVALID_VALUE);
                    item.setAuthorize(false);
                    item.setLogin(false);
                    appItemDatabase.updateOtherAppStatus(item);
                }

            } else {
                initNeedConnectCpIdList.add(item.getCpId());
                if (item.getSort() != INVALID_VALUE) {
                    initAssistantAppList.add(item);
                }
            }
        }
        VideoWidgetLog.logDebug(TAG, "isNeedUpdate = " + isNeedUpdate);
        VideoWidgetLog.logDebug(TAG, "initAllOtherAppFromDb = " + allOtherAppItems.toString());
        VideoWidgetLog.logDebug(TAG, "initNeedConnectCpIdList = " + initNeedConnectCpIdList.toString());

        // Ascending by stored sort; for example sorts 6, 4, 5 give the order 4, 5, 6.
        Collections.sort(initAssistantAppList, new Comparator<OtherAppItemBean>() {
            @Override
            public int compare(OtherAppItemBean o1, OtherAppItemBean o2) {
                return Integer.valueOf(o1.getSort()).compareTo(Integer.valueOf(o2.getSort()));
            }
        });
        List<Integer> initCpIdList = new ArrayList<>();
        for (OtherAppItemBean item : initAssistantAppList) {
            // Only apps that pass both the metadata and the MD5 checks go into the order sent to
            // the repository, each marked with setting type -101.
            if (WidgetUtil.isAppMetaDataSupport(context, item.getPkgName()) && WidgetUtil.isAppMd5Valid(context, item.getPkgName())) {
                initCpIdList.add(item.getCpId());
                settingMap.put(item.getCpId(), -101);
            }
            // sortList keeps every selected app, even those that fail the checks, while
            // initCpIdList leaves them out.
            sortList.add(item.getCpId());
        }
        // 视频盲盒
        if (WidgetPrefs.isVideoBlindBoxSupported(context)) {
            // The box slot is added last and also queued for connection, but only when the feature
            // is supported and its switch is on.
            if (WidgetPrefs.isBoxSwitchOn(context)) {
                sortList.add(10000);
                initNeedConnectCpIdList.add(10000);
            }
        }
        if (isNeedUpdate) {
            cardRepository.updateOrderBySetting(initCpIdList, settingMap);
        }
        // unsetDelay makes the round use defaultDelay for its finalize and unbind timers.
        connectVideoPathwayService(initNeedConnectCpIdList, unsetDelay);

        // Run on each load so that a new calendar day sends a closed box card and resets the
        // extract count.
        resetMysteryIfNewDay();
        VCodeReporter.getInstance(context).reportSettingsCpList(allOtherAppItems);
        VCodeReporter.getInstance(context).reportSettingsSwitchState(WidgetPrefs.isBoxSwitchOn(context));
    }

    /**
     * Starts a forced round for all installed apps. Example: the last round began at t=1000 ms and
     * this call comes at t=4000 ms; 3000 < 5000, so it is rejected.
     */
    public void manualRefresh() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRefreshTime < MANUAL_REFRESH_INTERVAL) {
            VideoWidgetLog.logError(TAG, "manualRefresh failure!");
            return;
        }
        if (allOtherAppItems == null || allOtherAppItems.size() == 0) {
            VideoWidgetLog.logError(TAG, "manualRefresh but mAllOtherAppItemList null!");
            return;
        }
        lastRefreshTime = currentTime;
        // Passed to the repository by finalizeDataMap and cleared there, so only the next finalize
        // is forced.
        forceUpdate = true;
        List<Integer> refreshList = new ArrayList<>();
        for (OtherAppItemBean item : allOtherAppItems) {
            if (WidgetUtil.isPackageInstalled(context, item.getPkgName())) {
                refreshList.add(item.getCpId());
            }
        }
        if (WidgetPrefs.isVideoBlindBoxSupported(context)) {
            if (WidgetPrefs.isBoxSwitchOn(context)) {
                refreshList.add(10000);
            }
        }
        // Unlike pollConnectService, this connects every installed app, not just the selected
        // ones.
        connectVideoPathwayService(refreshList, unsetDelay);
    }

    /**
     * Handles a state change reported from outside. The map from dealWithOtherAppStatus has at
     * most one entry, and it is pushed only when that cpId is selected.
     */
    public void onOtherAppStatus(String pkg, boolean authorizedState, boolean loginState, int isClosePersonalRecom) {
        if (widgetListener != null) {
            widgetListener.onStateChanged(pkg, authorizedState, loginState);
        }
        Map<Integer, List<CardItemBean>> map = dealWithOtherAppStatus(pkg, authorizedState, loginState, isClosePersonalRecom);
        if (map == null) {
            VideoWidgetLog.logDebug(TAG, "onOtherAppStatusResult: map null");
            return;
        }
        for (Map.Entry<Integer, List<CardItemBean>> mapEntry : map.entrySet()) {
            // An empty card list, meaning authorized and logged in with changed state, is pushed
            // as it is.
            if (sortList.contains(mapEntry.getKey())) {
                cardRepository.updateDetailFromPush(mapEntry.getKey(), mapEntry.getValue(), new ArrayList<>(sortList));
                return;
            }
        }
    }

    /**
     * Handles data pushed by an app outside a round; fromPush true marks the app authorized and
     * logged in and clears its young flag before converting.
     */
    public void onCardDataUpdate(int cpId, String pkg, List<RequestResultBean> listData) {
        if (sortList.contains(cpId)) {
            Map<Integer, List<CardItemBean>> map = convertRequestResults(pkg, listData, true);
            // Empty when no selected app matches pkg; a match yields an entry even if none of the
            // beans carried video data.
            if (map.isEmpty()) {
                return;
            }
            cardRepository.updateDetailFromPush(cpId, map.get(cpId), new ArrayList<>(sortList));
        }
    }

    /**
     * Sends a closed box card. Only a click is throttled against lastMysteryQueryTime, and only a
     * click sets the priority and uses up one extract.
     */
    public void pushMysteryCloseCard(boolean isClickBox) {
        long currentTime = System.currentTimeMillis();
        // Example: a result arrived at t=10,000 ms and a click comes at t=11,500 ms; 1500 < 2000,
        // so the click is ignored.
        if (isClickBox && currentTime - lastMysteryQueryTime < MYSTERY_QUERY_INTERVAL) {
            VideoWidgetLog.logError(TAG, "pushMysteryCloseData failure!");
            return;
        }

        List<CardItemBean> mysteryList = new ArrayList<>();
        CardItemBean itemBean = new CardItemBean();
        itemBean.setCpId(10000);
        itemBean.setItemType(-150);
        if (isClickBox) {
            itemBean.setPriority(10000);
            WidgetPrefs.decrementMysteryExtractCount(context);
        }
        mysteryList.add(itemBean);
        cardRepository.updateDetailFromPush(10000, mysteryList, new ArrayList<>(sortList));
    }

    public void requestMysteryData(boolean isFirstBind) {
        queryMystery(isFirstBind, false);
    }

    public void queryMystery(boolean firstQuery, boolean isClickBox) {
        // Throttled against the time of the last result, so a query started after more than two
        // seconds is allowed even if the previous one has not answered yet.
        if (System.currentTimeMillis() - lastMysteryQueryTime < MYSTERY_QUERY_INTERVAL) {
            VideoWidgetLog.logError(TAG, "queryMystery failure!");
            return;
        }
        if (mysteryLoader == null) {
            mysteryLoader = new MysteryDataManager(context);
        }
        // Snapshot taken when the query is issued; the callback below takes a fresh copy of
        // sortList when results arrive.
        List<Integer> cpIds = new ArrayList<>(sortList);
        // 设置盲盒回调类
        mysteryLoader.setCallback(new MysteryDataManager.MysteryCallback() {
            @Override
            public void onMysteryLoaded(List<CardItemBean> mysteryList) throws RemoteException {
                // An empty result is replaced by one placeholder of type -200, so the repository
                // always receives at least one box card.
                if (mysteryList.size() == 0) {
                    CardItemBean itemBean = new CardItemBean();
                    itemBean.setCpId(10000);
                    itemBean.setItemType(-200);
                    mysteryList.add(itemBean);
                }
                // firstQuery is passed through to the repository to control how the box is
                // ordered.
                cardRepository.updateDetailFromPushWithOrder(10000, mysteryList, new ArrayList<>(sortList), firstQuery);
                WidgetPrefs.setMysteryShowTime(context);
                lastMysteryQueryTime = System.currentTimeMillis(); //记录上次拆箱查询时间

            }

            @Override
            public void onContainsResult(boolean contains) throws RemoteException {

            }
        });
        mysteryLoader.runQueryMystery(cpIds, isClickBox);
    }

    /**
     * Drops all three pending message types and then unbinds, which also clears the request start
     * times.
     */
    private void cancelAllTasks() {
        if (handler != null) {
            handler.removeMessages(PENDING_REPORT_CALL_CANCEL);
            handler.removeMessages(PENDING_REPORT_CALL_SHOW);
            handler.removeMessages(PENDING_REPORT_CALL_UPDATE);
        }
        unbindPathwayService();
    }

    /**
     * Clearing sInstance makes the next getInstance build a fresh manager; the observer is
     * unregistered first so it does not keep calling into this instance.
     */
    public void destroy() {
        context.getContentResolver().unregisterContentObserver(settingObserver);
        cancelAllTasks();
        sInstance = null;
        cardRepository.release();
    }

    public void unregisterWidgetListener() {
        widgetListener = null;
    }

    public void registerWidgetListener(VideoWidgetModel.VideoWidgetCallback callback) {
        widgetListener = callback;
    }

    /**
     * Resets the daily box state when the calendar day changes, including across a year boundary.
     * For example, day 365 followed by day 1 of the next year resets.
     */
    private void resetMysteryIfNewDay() {
        Calendar last = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        last.setTimeInMillis(WidgetPrefs.getMysteryShowTime(context));
        current.setTimeInMillis(System.currentTimeMillis());
        int currentDayOfYear = current.get(Calendar.DAY_OF_YEAR);
        int lastDayOfYear = last.get(Calendar.DAY_OF_YEAR);
        VideoWidgetLog.logDebug(TAG, "mysteryTimeIntervalDay : " + (currentDayOfYear - lastDayOfYear));
        if (current.get(Calendar.YEAR) != last.get(Calendar.YEAR) || currentDayOfYear != lastDayOfYear) {
            pushMysteryCloseCard(false);
            WidgetPrefs.resetMysteryExtractCount(context);
        }
    }

    /**
     * Applies a new selection order. Each app's sort becomes its index in newSortList, or -1 when
     * it is absent; for example [10002, 10000] gives 10002 sort 0 and leaves 10001 at -1. Newly
     * selected apps start a connection round; order changes only rewrite the stored order.
     */
    public void updateSortItemList(List<Integer> newSortList, boolean refreshMystery) {
        forceMysteryUpdate = refreshMystery;
        HashMap<Integer, Integer> settingMap = new HashMap<>();
        List<Integer> initNeedConnectCpIdList = new ArrayList<>();
        List<Integer> updateSortCpIdList = new ArrayList<>(newSortList);
        boolean isNeedRequestData = false;
        boolean isNeedUpdateSort = false;

        for (OtherAppItemBean item : allOtherAppItems) {
            item.setSort(newSortList.indexOf(item.getCpId()));
            if (newSortList.contains(item.getCpId())) {
                // Setting type from stored state: -100 when not authorized, -99 when authorized
                // but not logged in, otherwise -101.
                if (WidgetUtil.isAppMetaDataSupport(context, item.getPkgName()) && WidgetUtil.isAppMd5Valid(context, item.getPkgName())) {
                    if (!item.isAuthorize()) {
                        settingMap.put(item.getCpId(), -100);
                    } else if (!item.isLogin()) {
                        settingMap.put(item.getCpId(), -99);
                    } else {
                        settingMap.put(item.getCpId(), -101);
                    }
                } else {
                    // Apps that fail either check are dropped from the order sent to the
                    // repository and always force an order update.
                    updateSortCpIdList.remove(Integer.valueOf(item.getCpId()));
                    isNeedUpdateSort = true;
                }

                // An app that was not selected before needs fresh data, so a connection round will
                // follow.
                if (!sortList.contains(item.getCpId())) {
                    initNeedConnectCpIdList.add(item.getCpId());
                    isNeedRequestData = true;
                }
                // A change in list size or in this app's position counts as a reorder.
                if (sortList.size() != newSortList.size()) {
                    isNeedUpdateSort = true;
                } else if (sortList.indexOf(item.getCpId()) != newSortList.indexOf(item.getCpId())) {
                    isNeedUpdateSort = true;
                }
            }
        }
        // A selected box is always added to the connect list, but it forces a new round only when
        // it was not selected before.
        if (newSortList.contains(10000)) {
            if (!sortList.contains(10000)) {
                isNeedRequestData = true;
            }
            initNeedConnectCpIdList.add(10000);
        }

        sortList.clear();
        sortList.addAll(newSortList);
        VideoWidgetLog.logDebug(TAG, "updateSortItemList: sortList = " + sortList.toString() +
                "\n updateSortItemList: settingType = " + settingMap.toString() +
                "\n updateSortItemList: mAllOtherList = " + allOtherAppItems.toString() +
                "\n updateSortItemList: isNeedUpdateSort = " + isNeedUpdateSort +
                "\tisNeedRequestData = " + isNeedRequestData);

        // An empty selection clears the repository order; the store still receives the new -1
        // sorts.
        if (sortList.isEmpty()) {
            cardRepository.updateOrderBySetting(null, null);
            appItemDatabase.updateOtherAppStatuses(allOtherAppItems);
        } else if (isNeedUpdateSort) {
            appItemDatabase.updateOtherAppStatuses(allOtherAppItems);
            // When a round follows, the new order reaches the repository through finalizeDataMap
            // instead.
            if (!isNeedRequestData) {
                cardRepository.updateOrderBySetting(updateSortCpIdList, settingMap);
            }
        }
        if (isNeedRequestData) {
            connectVideoPathwayService(initNeedConnectCpIdList, unsetDelay);
        }
        VCodeReporter.getInstance(context).reportSettingsCpList(new ArrayList<>(allOtherAppItems));
    }

    /**
     * Converts results for the first app matching pkg whose sort is not -1. Type 4 items go to
     * mysteryCardItems; the other items become that app's list, sorted by type. Any other app
     * yields an empty map.
     */
    public Map<Integer, List<CardItemBean>> convertRequestResults(String pkg, List<RequestResultBean> listData, boolean fromPush) {
        Map<Integer, List<CardItemBean>> map = new HashMap<>();
        for (OtherAppItemBean item : allOtherAppItems) {
            if (TextUtils.equals(item.getPkgName(), pkg) && item.getSort() != -1) {
                if (fromPush) {
                    // Push data proves the app is usable, so its state is set to authorized and
                    // logged in, persisted if it changed, and the young flag is cleared.
                    if (!item.isAuthorize() || !item.isLogin()) {
                        item.setAuthorize(true);
                        item.setLogin(true);
                        appItemDatabase.updateOtherAppStatus(item);
                    }
                    item.setYoung(false);
                }
                List<CardItemBean> listCardItems = new ArrayList<>();
                for (RequestResultBean resultBean : listData) {
                    VideoDataBean data = resultBean.getVideoDataBean();
                    if (data != null) {
                        CardItemBean itemBean = new CardItemBean();
                        // Marks the app authorized and logged in in memory whenever a bean carries
                        // data; this path does not write to the store.
                        item.setAuthorize(true);
                        item.setLogin(true);
                        itemBean.setCpId(item.getCpId());
                        itemBean.setItemType(resultBean.getDataType());
                        itemBean.setCoverUrl(data.getCoverUrl());
                        String titleNameTimeStr = TextUtils.isEmpty(data.getTitle()) ? "" : data.getTitle();
                        String authorStr = TextUtils.isEmpty(data.getAuthor()) ? "" : data.getAuthor();
                        String resultInfo = "";
                        // Example: author "A" and title "T" give "A  T"; with only one present,
                        // that one is used; with neither, the text is empty.
                        if (!TextUtils.isEmpty(titleNameTimeStr) && !TextUtils.isEmpty(authorStr)) {
                            resultInfo = authorStr + "  " + titleNameTimeStr;
                        } else if (!TextUtils.isEmpty(titleNameTimeStr)) {
                            resultInfo = titleNameTimeStr;
                        } else if (!TextUtils.isEmpty(authorStr)) {
                            resultInfo = authorStr;
                        }
                        // Type 4 items skip this text and get their own title below.
                        if (resultBean.getDataType() != 4) {
                            itemBean.setVideoTitle(resultInfo);
                        }
                        itemBean.setJumpParam(data.getDeepLink());
                        itemBean.setVideoUrl(data.getVideoUrl());
                        itemBean.setUpdateTime(data.getUpdateTime());
                        // 类型4为盲盒数据
                        if (resultBean.getDataType() == 4) {
                            // Box titles: '#' becomes a space and ',' becomes '/', so "a#b,c"
                            // becomes "a b/c".
                            String titleStr = data.getTitle();
                            String mysteryStr = titleStr;
                            if (mysteryStr.contains("#")) {
                                mysteryStr = mysteryStr.replace("#", " ");
                            }
                            if (mysteryStr.contains(",")) {
                                mysteryStr = mysteryStr.replace(",", "/");
                            }
                            itemBean.setVideoTitle(mysteryStr);
                            // The source app's cpId is used as the box item's priority, and the
                            // time is set to now rather than the service's update time.
                            itemBean.setPriority(item.getCpId());
                            itemBean.setUpdateTime(System.currentTimeMillis());
                            mysteryCardItems.add(itemBean);
                        } else {
                            listCardItems.add(itemBean);
                        }
                    }
                }
                // Ascending by item type; for example types 3, 1, 2 give 1, 2, 3.
                Collections.sort(listCardItems, new Comparator<CardItemBean>() {
                    @Override
                    public int compare(CardItemBean o1, CardItemBean o2) {
                        return Integer.valueOf(o1.getItemType()).compareTo(Integer.valueOf(o2.getItemType()));
                    }
                });
                // The entry is added even when no bean had data, so callers can tell a matched app
                // from an unmatched one.
                map.put(item.getCpId(), listCardItems);
                break;
            }
        }
        VideoWidgetLog.logDebug(TAG, "mCardItemBeanListForMystery : " + mysteryCardItems);
        return map;
    }

    /**
     * Handles a package install broadcast. The data string has the form "package:name", so index 1
     * of the split is the package name. Reinstalls (EXTRA_REPLACING) and packages missing from the
     * on-shelf config are ignored; a config hit also reinitializes the config.
     */
    public void onPackageAdded(Intent intent) {
        String[] replacePkg = Objects.requireNonNull(intent.getDataString()).split(":");
        boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        // Intent.EXTRA_REPLACING为true代表先卸载apk再安装
        if (isReplacing || !isPackageInConfig(replacePkg[1], true)) {
            return;
        }

        for (OtherAppItemBean item : allOtherAppItems) {
            if (TextUtils.equals(item.getPkgName(), replacePkg[1])) {
                String vhOpenSource = intent.getStringExtra("vhAction");
                // Auto-selection happens only while fewer than four cpIds are selected; with two
                // selected, the app gets sort 6 and becomes the third entry.
                if (sortList.size() < 4) {
                    item.setSort(sortList.size() + 4);
                    sortList.add(item.getCpId());
                    appItemDatabase.updateOtherAppStatus(item);
                    List<CardItemBean> listCardItems = new ArrayList<>();
                    // Apps that fail the checks are still selected and persisted, but no card is
                    // pushed for them.
                    if (WidgetUtil.isAppMetaDataSupport(context, item.getPkgName()) && WidgetUtil.isAppMd5Valid(context, item.getPkgName())) {
                        CardItemBean cardItemBean = new CardItemBean();
                        cardItemBean.setCpId(item.getCpId());
                        cardItemBean.setItemType(-100);
                        cardItemBean.setUpdateTime(System.currentTimeMillis());
                        listCardItems.add(cardItemBean);
                        // 盲盒刷新状态和排序
                        if (WidgetUtil.isAppSupportVideoBlindBox(context, item.getPkgName())) {
                            // Adds the box slot once, when the new app supports the box and the
                            // switch is on.
                            if (WidgetPrefs.isBoxSwitchOn(context) && !sortList.contains(10000)) {
                                sortList.add(10000);
                            }
                        }
                        cardRepository.updateDetailFromPush(item.getCpId(), listCardItems, new ArrayList<>(sortList));

                        // An extra "vhAction" equal to "true" schedules a full round after
                        // defaultDelay, using a snapshot of the current order. Any earlier pending
                        // round is dropped, and the stored delay also becomes that round's
                        // finalize delay.
                        if (TextUtils.equals("true", vhOpenSource)) {
                            if (handler != null) {
                                if (handler.hasMessages(PENDING_REPORT_CALL_UPDATE)) {
                                    handler.removeMessages(PENDING_REPORT_CALL_UPDATE);
                                }
                                List<Integer> sortedCpList = new ArrayList<>(sortList);
                                handler.setPendingSort(sortedCpList, defaultDelay);
                                Message msg = Message.obtain();
                                msg.what = PENDING_REPORT_CALL_UPDATE;
                                handler.sendMessageDelayed(msg, defaultDelay);
                            }
                        }
                    }
                }
                break;
            }
        }
        // The listener is told about every configured package that is added, whether or not it
        // matched an app or got selected.
        if (widgetListener != null) {
            widgetListener.onAction(replacePkg[1]);
        }
    }

    /**
     * Handles removal broadcasts for configured packages. When DATA_REMOVED is true, the app's
     * data is gone: an app still installed gets a not-authorized card, and an uninstalled app is
     * unselected. Without a REPLACING extra the app is hidden; during a replace, a selected app's
     * card is rebuilt from stored state.
     */
    public void onPackageUninstalled(Intent intent) {
        String[] replacePkg = Objects.requireNonNull(intent.getDataString()).split(":");
        // 没有实现视频流的和其他情况包名不用处理
        boolean isPackageInConfig = isPackageInConfig(replacePkg[1], true);
        if (!isPackageInConfig) {
            return;
        }

        for (OtherAppItemBean item : allOtherAppItems) {
            if (!TextUtils.equals(item.getPkgName(), replacePkg[1])) {
                continue;
            }
            // Only the first matching app is handled in this branch, since each branch below
            // returns.
            boolean isRemoveData = intent.getBooleanExtra("android.intent.extra.DATA_REMOVED", false);
            VideoWidgetLog.logDebug(TAG, "dealUninstallData: isRemoveData = " + isRemoveData);

            List<CardItemBean> listCardItems = new ArrayList<>();
            if (isRemoveData) {
                // 更新授权和登录状态
                item.setAuthorize(false);
                // State changes only in memory until updateOtherAppStatus below persists it.
                item.setLogin(false);
                if (WidgetUtil.isPackageInstalled(context, item.getPkgName())) {
                    if (WidgetUtil.isAppMetaDataSupport(context, item.getPkgName()) && WidgetUtil.isAppMd5Valid(context, item.getPkgName())) {
                        CardItemBean itemBean = new CardItemBean();
                        itemBean.setCpId(item.getCpId());
                        itemBean.setItemType(-100);
                        itemBean.setUpdateTime(System.currentTimeMillis());
                        listCardItems.add(itemBean);
                        cardRepository.updateDetailFromPush(item.getCpId(), listCardItems, new ArrayList<>(sortList));
                    }
                } else {
                    item.setSort(INVALID_VALUE);
                    sortList.remove(Integer.valueOf(item.getCpId()));
                    // The app is dropped from the order, its cards are cleared, and
                    // queryDetailFromCp then checks whether the box slot must also change.
                    cardRepository.updateDetailFromPushWithOrder(item.getCpId(), listCardItems, new ArrayList<>(sortList), false);
                    queryDetailFromCp(item.getCpId());
                }
                appItemDatabase.updateOtherAppStatus(item);
                if (widgetListener != null) {
                    widgetListener.onDataRefresh(replacePkg[1]);
                }
                return;
            }

            boolean isSelectApp = sortList.contains(item.getCpId());
            // Presence of the REPLACING extra, whatever its value, marks a replace; without it the
            // app is treated as gone and unselected.
            boolean isHideApp = !intent.hasExtra("android.intent.extra.REPLACING");
            VideoWidgetLog.logDebug(TAG, "dealUninstallData: isSelectApp = " + isSelectApp + " isHideApp = " + isHideApp);
            if (isHideApp) {
                item.setSort(INVALID_VALUE);
                item.setLogin(false);
                item.setAuthorize(false);
                appItemDatabase.updateOtherAppStatus(item);
                if (isSelectApp) {
                    sortList.remove(Integer.valueOf(item.getCpId()));
                    // An empty list with the reduced order removes the app's cards.
                    cardRepository.updateDetailFromPushWithOrder(item.getCpId(), listCardItems, new ArrayList<>(sortList), false);
                    queryDetailFromCp(item.getCpId());
                }
                if (widgetListener != null) {
                    widgetListener.onDataRefresh(replacePkg[1]);
                }
                continue;
            }

            // During a replace only a selected app is redrawn: -100 when not authorized, -99 when
            // not logged in, otherwise -101; an app that fails the checks gets an empty list.
            if (isSelectApp) {
                if (WidgetUtil.isAppMetaDataSupport(context, item.getPkgName()) && WidgetUtil.isAppMd5Valid(context, item.getPkgName())) {
                    CardItemBean itemBean = new CardItemBean();
                    itemBean.setCpId(item.getCpId());
                    if (!item.isAuthorize()) {
                        itemBean.setItemType(-100);
                    } else if (!item.isLogin()) {
                        itemBean.setItemType(-99);
                    } else {
                        itemBean.setItemType(-101);
                    }
                    listCardItems.add(itemBean);
                }
                cardRepository.updateDetailFromPush(item.getCpId(), listCardItems, new ArrayList<>(sortList));
                return;
            }
        }
    }

    /**
     * Stores the new state for pkg and returns null or a map with one entry. Example: stored
     * authorized but not logged in, new values both true and young -1, so isStatus is true, no
     * status type applies, and {cpId: []} comes back as a request for data.
     */
    public Map<Integer, List<CardItemBean>> dealWithOtherAppStatus(String pkg, boolean authorizedState, boolean loginState, int isClosePersonalRecom) {
        for (OtherAppItemBean item : allOtherAppItems) {
            if (!TextUtils.equals(item.getPkgName(), pkg)) {
                continue;
            }
            VideoWidgetLog.logDebug(TAG, "dealWithOtherAppStatus: pkg = " + pkg + ";isAuthorized = " + authorizedState + ";isLogin = " + loginState +
                    ";youngExtra = " + isClosePersonalRecom + ";bean.isAuthorized = " + item.isAuthorize()
                    + ";bean.isLogin = " + item.isLogin() + ";bean getSort = " + item.getSort());
            // Compares against the stored state before it is overwritten, so the store is written
            // only on a real change.
            boolean isStatus = item.isAuthorize() != authorizedState || item.isLogin() != loginState;
            // -1 leaves the stored young flag as it is; 1 sets it, and any other value clears it.
            if (isClosePersonalRecom != INVALID_VALUE) {
                item.setYoung(isClosePersonalRecom == 1);
            }
            item.setAuthorize(authorizedState);
            item.setLogin(loginState);
            if (isStatus) {
                appItemDatabase.updateOtherAppStatus(item);
            }
            // An unselected app has its state saved but gets no card; the break below then returns
            // null.
            if (item.getSort() != INVALID_VALUE) {
                Map<Integer, List<CardItemBean>> listMap = new HashMap<>();
                List<CardItemBean> listCardItems = new ArrayList<>();
                CardItemBean cardItemBean = new CardItemBean();
                cardItemBean.setCpId(item.getCpId());
                if (!item.isAuthorize()) {
                    cardItemBean.setItemType(-100);
                } else if (!item.isLogin()) {
                    cardItemBean.setItemType(-99);
                } else if (isClosePersonalRecom != INVALID_VALUE && item.isYoung()) {
                    // Type -50 is chosen only when the caller supplied a young value and the flag
                    // is now set.
                    cardItemBean.setItemType(-50);
                } else {
                    if (!isStatus) {
                        // 状态未更新不需要重新请求
                        return null;
                    }
                    listMap.put(item.getCpId(), listCardItems);
                    return listMap;
                }
                cardItemBean.setUpdateTime(System.currentTimeMillis());
                listCardItems.add(cardItemBean);
                listMap.put(item.getCpId(), listCardItems);
                return listMap;
            }
            break;
        }
        return null;
    }

    /**
     * 绑定服务
     *
     * @param needConnectPackageName 需要连接包名
     * @return 是否连接成功
     */
    private boolean bindPathwayService(String needConnectPackageName) {
        // Explicit intent scoped to one package; BIND_AUTO_CREATE starts the service if it is not
        // running. Returns whether binding was started, before any connection callback.
        Intent intent = new Intent();
        intent.setAction("com.vivo.videopathway.VIDEO_PATHWAY_SERVICE");
        intent.setPackage(needConnectPackageName);

        return context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called after an app is unselected because it was uninstalled. It lists the config's
     * box-capable apps and drops those that no longer support the box. If none of the rest is
     * selected, the box slot is removed; otherwise MysteryDataManager checks whether cpId had box
     * content and, if so, box data is fetched again.
     */
    private void queryDetailFromCp(int cpId) {
        List<Integer> cpList = new ArrayList<>();
        List<String> pkgList = new ArrayList<>();
        List<Integer> needRemoveMysteryCpId = new ArrayList<>();

        // 视频盲盒中带视频插件的应用
        UnifyConfig config = VideoMixApplication.getUnifyConfig();
        // Empty or null, the config is initialized once and read again.
        List<AppBean> getMysteryAppBeans = config.getCheckInstallMysterySupportAppBeans();
        if (getMysteryAppBeans == null || getMysteryAppBeans.size() == 0) {
            config.initUnifyConfig();
            getMysteryAppBeans = config.getCheckInstallMysterySupportAppBeans();
        }
        VideoWidgetLog.logDebug(TAG, "queryDetailFromCp: getMysteryAppBeans = " + getMysteryAppBeans);
        if (!getMysteryAppBeans.isEmpty()) {
            for (AppBean bean : getMysteryAppBeans) {
                cpList.add(bean.getCpId());
                pkgList.add(bean.getAppName());
            }
        }

        for (int i = 0; i < pkgList.size(); i++) {
            boolean isAppSupportVideoBlindBox = WidgetUtil.isAppSupportVideoBlindBox(context, pkgList.get(i));
            // cpList and pkgList are filled in step, so index i refers to the same app in both.
            if (!isAppSupportVideoBlindBox) {
                // 视频盲盒中不包含
                needRemoveMysteryCpId.add(cpList.get(i));
                VideoWidgetLog.logDebug(TAG, "queryDetailFromCp: remove mystery pkg = " + pkgList.get(i));
            }
        }
        cpList.removeAll(needRemoveMysteryCpId); // 删除卸载的应用再判断

        // 未选中的数据不需要拆盒查询
        if (Collections.disjoint(sortList, cpList)) {
            // With no selected box-capable app left, the box slot is removed from sortList and its
            // cards are cleared.
            if (sortList.contains(10000)) {
                List<CardItemBean> mysteryList = new ArrayList<>();
                sortList.remove(Integer.valueOf(10000));
                cardRepository.updateDetailFromPushWithOrder(10000, mysteryList, new ArrayList<>(sortList), false);
            }
        } else {
            // 拆盒查询卸载的App
            if (mysteryLoader == null) {
                mysteryLoader = new MysteryDataManager(context);
            }
            // Replaces any earlier callback on the shared loader, including one set by
            // queryMystery.
            mysteryLoader.setCallback(new MysteryDataManager.MysteryCallback() {
                @Override
                public void onMysteryLoaded(List<CardItemBean> mysteryList) throws RemoteException {

                }

                @Override
                public void onContainsResult(boolean contains) throws RemoteException {
                    if (contains) {
                        requestMysteryData(false);
                    }
                }
            });
            mysteryLoader.runQueryDetailFromCp(cpId);
        }
    }

    /**
     * Matches packageName against each on-shelf entry's app name. The config is reinitialized only
     * on a match and only when shouldInit is true; unmatched names leave it untouched.
     */
    private boolean isPackageInConfig(String packageName, boolean shouldInit) {
        VideoWidgetLog.logDebug(TAG, "updateUinfyConfig: pagName = " + packageName);
        UnifyConfig config = VideoMixApplication.getUnifyConfig();
        for (AppBean appBean : config.getOnShelfAppBeans()) {
            if (TextUtils.equals(appBean.getAppName(), packageName)) {
                if (shouldInit) {
                    VideoMixApplication.getUnifyConfig().initUnifyConfig();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Holds only a weak reference, so queued messages do not keep a destroyed manager alive.
     */
    private static final class MessageHandler extends Handler {
        private WeakReference<VideoMixManager> owner;
        private List<Integer> pendingSortList = new ArrayList<>();
        private int pendingDelay = -1;

        public MessageHandler(VideoMixManager owner) {
            this.owner = new WeakReference<>(owner);
        }

        /**
         * Each call overwrites the previous pending list and delay, so only the last scheduled
         * update is used.
         */
        private void setPendingSort(List<Integer> pendingSortList, int delay) {
            this.pendingSortList = pendingSortList;
            this.pendingDelay = delay;
        }

        /**
         * Runs on the looper of the thread that created the manager; a collected owner makes every
         * message a no-op.
         */
        @Override
        public void handleMessage(Message msg) {
            if (owner == null) {
                return;
            }
            final VideoMixManager manager = owner.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case PENDING_REPORT_CALL_CANCEL:
                    manager.unbindPathwayService();
                    break;
                case PENDING_REPORT_CALL_SHOW:
                    manager.finalizeDataMap();
                    break;
                case PENDING_REPORT_CALL_UPDATE:
                    manager.connectVideoPathwayService(pendingSortList, pendingDelay);
                    break;
            }
        }
    }

    /**
     * Handles a configured package being removed without reinitializing the config. The first
     * matching app is marked not authorized and not logged in; a card is pushed only if it is
     * selected, and its sort is left as it is.
     */
    public void onPackageRemoved(Intent intent) {
        String[] replacePkg = Objects.requireNonNull(intent.getDataString()).split(":");
        boolean isPackageInConfig = isPackageInConfig(replacePkg[1], false);
        if (!isPackageInConfig) {
            return;
        }
        for (OtherAppItemBean item : allOtherAppItems) {
            if (TextUtils.equals(item.getPkgName(), replacePkg[1])) {
                item.setAuthorize(false);
                item.setLogin(false);
                List<CardItemBean> listCardItems = new ArrayList<>();
                // Apps failing the checks get an empty list, which clears their cards.
                if (WidgetUtil.isAppMetaDataSupport(context, item.getPkgName()) && WidgetUtil.isAppMd5Valid(context, item.getPkgName())) {
                    CardItemBean itemBean = new CardItemBean();
                    itemBean.setCpId(item.getCpId());
                    itemBean.setItemType(-100);
                    itemBean.setUpdateTime(System.currentTimeMillis());
                    listCardItems.add(itemBean);
                }
                if (sortList.contains(item.getCpId())) {
                    cardRepository.updateDetailFromPush(item.getCpId(), listCardItems, new ArrayList<>(sortList));
                }
                appItemDatabase.updateOtherAppStatus(item);
                if (widgetListener != null) {
                    widgetListener.onDataRefresh(replacePkg[1]);
                }
                return;
            }
        }
    }

    /**
     * 解绑服务
     */
    private void unbindPathwayService() {
        // Every bind in a round shares serviceConnection, so one unbindService call releases them.
        // isBound is cleared in finally even when unbinding throws.
        if (isBound) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                VideoWidgetLog.logError(TAG, "unBindService exception e = " + e.getMessage());
            } finally {
                isBound = false;
            }
        }
        // Runs whether or not anything was bound, so a later result has no start time and reports
        // nothing.
        resetRequestTimes();
    }

    /**
     * Synchronized on the manager, the same monitor as connectVideoPathwayService, so a new round
     * cannot clear the map between this put and the check.
     */
    private synchronized void markConnectionDone(String pkg) {
        connectedStateMap.put(pkg, true);
        onAllConnectionsDone();
    }

    private void resetRequestTimes() {
        lastRequest10001Time = 0;
        lastRequest10003Time = 0;
        lastRequest10002Time = 0;
        lastRequest10004Time = 0;
    }

    /**
     * With isRequest true, stores the start time for the cpId. Otherwise reports the elapsed time,
     * for example start 1000 and now 1350 give "350", or the fixed string "10000" when isTimeout.
     * Nothing is reported when no start is stored or the clock went backwards. cpIds other than
     * the four listed are ignored.
     */
    private void recordRequestTime(int cpId, boolean isRequest, boolean isTimeout) {
        final long timeByNow = System.currentTimeMillis();
        long requestTime = 0;
        switch (cpId) {
            case 10001:
                if (isRequest) {
                    lastRequest10001Time = timeByNow;
                } else {
                    requestTime = timeByNow - lastRequest10001Time;
                    if (lastRequest10001Time <= 0 || requestTime < 0) {
                        return;
                    }
                    VCodeReporter.getInstance(context).reportCpInterfaceTime(cpId, METHOD_REQUEST_DATA, isTimeout ? "10000" : String.valueOf(requestTime));
                }
                break;
            case 10002:
                if (isRequest) {
                    lastRequest10002Time = timeByNow;
                } else {
                    requestTime = timeByNow - lastRequest10002Time;
                    if (lastRequest10002Time <= 0 || requestTime < 0) {
                        return;
                    }
                    VCodeReporter.getInstance(context).reportCpInterfaceTime(cpId, METHOD_REQUEST_DATA, isTimeout ? "10000" : String.valueOf(requestTime));
                }
                break;
            case 10003:
                if (isRequest) {
                    lastRequest10003Time = timeByNow;
                } else {
                    requestTime = timeByNow - lastRequest10003Time;
                    if (lastRequest10003Time <= 0 || requestTime < 0) {
                        return;
                    }
                    VCodeReporter.getInstance(context).reportCpInterfaceTime(cpId, METHOD_REQUEST_DATA, isTimeout ? "10000" : String.valueOf(requestTime));
                }
                break;
            case 10004:
                if (isRequest) {
                    lastRequest10004Time = timeByNow;
                } else {
                    requestTime = timeByNow - lastRequest10004Time;
                    if (lastRequest10004Time <= 0 || requestTime < 0) {
                        return;
                    }
                    VCodeReporter.getInstance(context).reportCpInterfaceTime(cpId, METHOD_REQUEST_DATA, isTimeout ? "10000" : String.valueOf(requestTime));
                }
                break;
        }
    }

    /**
     * Finishes the round only when every bound package is marked done; the pending CANCEL and SHOW
     * messages are then removed so the round is not finalized or unbound a second time.
     */
    private void onAllConnectionsDone() {
        boolean allDone = true;
        for (Map.Entry<String, Boolean> entry : connectedStateMap.entrySet()) {
            if (!entry.getValue()) {
                allDone = false;
            }
        }
        if (allDone) {
            finalizeDataMap();
            unbindPathwayService();
            if (handler != null) {
                handler.removeMessages(PENDING_REPORT_CALL_CANCEL);
                handler.removeMessages(PENDING_REPORT_CALL_SHOW);
            }
        }
    }

    /**
     * 轮询绑定服务查询数据
     */
    public void pollConnectService() {
        // Example: the last bind was 4,000,000 ms ago with a one-hour interval; 4,000,000 >
        // 3,600,000, so the selected apps are connected again. The live sortList is passed.
        long lastRequestTimeInterval = SystemClock.elapsedRealtime() - lastConnectTime;
        VideoWidgetLog.logDebug(TAG, "轮询间隔时差：" + lastRequestTimeInterval +
                ";mConnectServiceTimeInterval = " + connectInterval);
        if (lastRequestTimeInterval > connectInterval) {
            connectVideoPathwayService(sortList, unsetDelay);
        }
        // Runs on every poll, whether or not a round starts.
        resetMysteryIfNewDay();
    }

    /**
     * The argument is the delay in milliseconds before finalizeDataMap runs; any pending SHOW
     * message is replaced, so only the latest schedule counts.
     */
    private void scheduleConnectCheck(int currentTimeMillis) {
        if (handler == null) {
            return;
        }
        if (handler.hasMessages(PENDING_REPORT_CALL_SHOW)) {
            handler.removeMessages(PENDING_REPORT_CALL_SHOW);
        }
        Message msg = Message.obtain();
        msg.what = PENDING_REPORT_CALL_SHOW;
        handler.sendMessageDelayed(msg, currentTimeMillis);
    }

    /**
     * 绑定服务查询数据
     *
     * @param needConnectCpIdList 需要绑定服务的cpId集合
     */
    public synchronized void connectVideoPathwayService(List<Integer> needConnectCpIdList, int currentTimeMillis) {
        // Starts a new round and drops data from any round still running. Each listed app that
        // passes both checks is bound; the first successful bind schedules a forced unbind, and
        // finalization is always scheduled. A list containing only the box is finalized at once.
        lastRefreshTime = System.currentTimeMillis();
        VideoWidgetLog.logDebug(TAG, "connectVideoPathwayService: needConnectCpIdList " + needConnectCpIdList);
        connectedStateMap.clear();
        allDataMap.clear();
        // Example: unsetDelay (-1) becomes 3000 ms; any other value is used as it is.
        if (currentTimeMillis == unsetDelay) {
            currentTimeMillis = defaultDelay;
        }
        for (OtherAppItemBean item : allOtherAppItems) {
            int sort = item.getSort();
            String pkgName = item.getPkgName();
            boolean isAppMetaDataSupport = WidgetUtil.isAppMetaDataSupport(context, item.getPkgName());
            boolean isAppMd5Valid = WidgetUtil.isAppMd5Valid(context, item.getPkgName());
            boolean needConnectContains = needConnectCpIdList.contains(Integer.valueOf(item.getCpId()));
            VideoWidgetLog.logDebug(TAG, "connectVideoPathwayService: sort = " + sort
                    + " pkgName = " + pkgName + " isAppMetaDataSupport = " + isAppMetaDataSupport + " isAppMd5Valid = " + isAppMd5Valid + " needConnectContains = " + needConnectContains);
            // 绑定不同包名的服务，结束绑定，回调服务连接状态
            if (isAppMetaDataSupport && needConnectContains && isAppMd5Valid) {
                // Only apps that pass both checks and are in the list are bound.
                boolean bindService = bindPathwayService(item.getPkgName());
                VideoWidgetLog.logDebug(TAG, "bindService: " + bindService + ":" + item.getPkgName());
                if (bindService) {
                    connectedStateMap.put(item.getPkgName(), false);
                    // 绑定服务成功后超时未返回结果时强制解绑，否则服务解绑时机无法确定
                    if (!isBound) {
                        // Only the first successful bind while isBound is false schedules the
                        // forced unbind; later binds in the same round rely on that message.
                        isBound = true;
                        if (handler != null) {
                            if (handler.hasMessages(PENDING_REPORT_CALL_CANCEL)) {
                                handler.removeMessages(PENDING_REPORT_CALL_CANCEL);
                            }
                            Message msg = Message.obtain();
                            msg.what = PENDING_REPORT_CALL_CANCEL;
                            handler.sendMessageDelayed(msg, currentTimeMillis);
                        }
                    }
                }
                // Updated after every bind attempt, even a failed one, so polling waits a full
                // interval again.
                lastConnectTime = SystemClock.elapsedRealtime();
            }
        }
        // A box placeholder goes into the map whenever the box was requested or the feature is on
        // with its switch on, even if the list does not name it.
        if (needConnectCpIdList.contains(10000)
                || (WidgetPrefs.isVideoBlindBoxSupported(context) && WidgetPrefs.isBoxSwitchOn(context))) {
            List<CardItemBean> list = new ArrayList<>();
            CardItemBean cardItemBean = new CardItemBean();
            cardItemBean.setCpId(10000);
            cardItemBean.setItemType(-150);
            list.add(cardItemBean);
            allDataMap.put(10000, list);
        }

        // Example: [10000] is finalized after 0 ms, while [10001, 10000] waits for the full delay.
        if (needConnectCpIdList.size() == 1 && needConnectCpIdList.contains(10000)) {
            scheduleConnectCheck(0);
        } else {
            scheduleConnectCheck(currentTimeMillis);
        }
    }

    /**
     * 所有数据都查询返回，更新到桌面
     */
    private synchronized void finalizeDataMap() {
        // Moves the box slot to the end; for example [10000, 10001, 10002] becomes [10001, 10002,
        // 10000].
        if (sortList.contains(10000)) {
            sortList.remove(Integer.valueOf(10000));
            sortList.add(10000);
        }

        List<Integer> cpIdList = new ArrayList<>(sortList);
        for (OtherAppItemBean appItemBean : allOtherAppItems) {
            // 已选中但未返回数据的Cp，补充状态数据
            if (appItemBean.getSort() != -1 && allDataMap.get(appItemBean.getCpId()) == null) {
                // Selected apps with no data get a status card: -100 when not authorized, -99 when
                // not logged in, otherwise -101. In that last case a request timeout is also
                // reported unless the app is young; apps failing the checks are removed from the
                // order instead.
                if (WidgetUtil.isAppMetaDataSupport(context, appItemBean.getPkgName()) && WidgetUtil.isAppMd5Valid(context, appItemBean.getPkgName())) {
                    List<CardItemBean> list = new ArrayList<>();
                    CardItemBean cardItemBean = new CardItemBean();
                    cardItemBean.setCpId(appItemBean.getCpId());
                    if (!appItemBean.isAuthorize()) {
                        cardItemBean.setItemType(-100);
                    } else if (!appItemBean.isLogin()) {
                        cardItemBean.setItemType(-99);
                    } else {
                        cardItemBean.setItemType(-101);
                        if (!appItemBean.isYoung()) {
                            recordRequestTime(appItemBean.getCpId(), false, true);
                        }
                    }
                    list.add(cardItemBean);
                    allDataMap.put(appItemBean.getCpId(), list);
                } else {
                    // 可能没有满足的条件的应用被删掉了，cpIdList需要同步改变
                    cpIdList.remove(Integer.valueOf(appItemBean.getCpId()));
                }
            }
        }
        // 视频盲盒遍历
        if (sortList.contains(10000) && !allDataMap.containsKey(10000)) {
            // Ensures the box has a placeholder when it is selected but nothing was stored for it.
            List<CardItemBean> emptyBeans = new ArrayList<>();
            CardItemBean cardItemBean = new CardItemBean();
            cardItemBean.setCpId(10000);
            cardItemBean.setItemType(-150);
            emptyBeans.add(cardItemBean);
            allDataMap.put(10000, emptyBeans);
        }

        VideoWidgetLog.logDebug(TAG, "finallyUpdateAllDataMap: mAllDataMap = " + allDataMap);
        // Box items collected from results are copied and stored through MysteryDataManager before
        // the repository update.
        List<CardItemBean> listCardItemBeanMystery = new ArrayList<>(mysteryCardItems);
        updateMysteryData(listCardItemBeanMystery);
        // A copy is passed because allDataMap is cleared straight after; both force flags are then
        // reset, so each applies to one finalize only.
        cardRepository.updateAllDetailFromSdk(cpIdList, new HashMap<Integer, List<CardItemBean>>(allDataMap), forceUpdate, forceMysteryUpdate);
        allDataMap.clear();
        mysteryCardItems.clear();
        forceUpdate = false;
        forceMysteryUpdate = false;
    }

    /**
     * Creates the shared loader if needed, then stores only a non-empty list.
     */
    private void updateMysteryData(List<CardItemBean> mysteryList) {
        if (mysteryLoader == null) {
            mysteryLoader = new MysteryDataManager(context);
        }
        if (mysteryList.size() == 0) {
            return;
        }
        mysteryLoader.runInsertMystery(mysteryList);
    }

}
