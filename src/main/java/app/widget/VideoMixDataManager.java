/*
 * Keeps the shared in-memory state of the mixed video widgets in a lazily built singleton: an
 * ordered list of cp ids, each cp's list of CardItemBeans, and, for every placed widget, the
 * [cpId, itemType] pair it shows. The push, SDK, settings and handoff entry points compare or
 * merge incoming cards and place new cps through findIndexInOrder. They then choose the shown item
 * through updateExposure and findExposureItem, which write it with setCurrentShow. Next they hand
 * snapshots of the state to VideoWidgetUpdater to redraw, and they finish with saveToDb, which
 * passes the state to WidgetDataWriter. When a cp has a type-0 item, these paths keep it at the
 * head of the cp's list, and the push and SDK paths look for it only there.
 */
package app.widget;

import app.common.VideoWidgetLog;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import app.mystery.WidgetDataWriter;
import app.mystery.WidgetInitializer;

import com.vivo.videowidgetmix.VideoWidgetMixProvider;
import com.vivo.videowidgetmix.VideoWidgetModel;
import com.vivo.videowidgetmix.data.AppBean;
import com.vivo.videowidgetmix.data.CardItemBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 统一数据管理器
 * 维护所有小部件间的数据同步，负责CP顺序、详情、显示信息的状态管理
 */
public class VideoMixDataManager {
    /**
     * Holds the single instance that getInstance builds lazily. It is volatile so that a thread
     * reading it outside the lock sees a fully constructed object. release() sets it back to null,
     * so the next getInstance builds a new one.
     */
    private static volatile VideoMixDataManager instance;
    private static final Object LOCK = new Object();

    // 线程安全的CP列表（CP顺序）
    private  @NonNull CopyOnWriteArrayList<Integer> cpOrder = new CopyOnWriteArrayList<>();

    // 所有CP的详情
    private  @NonNull ConcurrentHashMap<Integer, CopyOnWriteArrayList<CardItemBean>> allCpDetail = new ConcurrentHashMap<>();

    // 当前显示的CP和类型
    private  @NonNull ConcurrentHashMap<Integer, CopyOnWriteArrayList<Integer>> currentShowMap = new ConcurrentHashMap<>();

    // 小部件更新助手
    private VideoWidgetUpdater widgetRefresher;

    // 上下文环境
    private Context context;
    /**
     * Persists the order, the details and the shown map. Only saveToDb uses it, and the public
     * update entry points call saveToDb as their last step when they change state. Low-level
     * setters such as updateCpOrder, replaceCpDetail and setCurrentShow do not save.
     */
    private WidgetDataWriter cpDataStore;
    /**
     * Together with providerName, used to look up the ids of every placed VideoWidgetMixProvider
     * widget on each refresh and each setCurrentShow call, so widgets added later are picked up.
     */
    private AppWidgetManager appWidgetManager;
    private ComponentName providerName;
    /**
     * Maps a cp id to a two-element list [app name, item type string]. updateAppBeanList rebuilds
     * it as a new map. getAppInfoMap hands out the current map object, so a caller that keeps it
     * does not see later rebuilds.
     */
    private HashMap<Integer, List<String>> appInfoMap = new HashMap<>();

    /**
     * 私有构造函数，使用单例模式
     */
    private VideoMixDataManager(Context context) {
        // The stored context is the application context that getInstance passes in, so the
        // singleton does not hold on to an Activity.
        this.context = context;
        this.widgetRefresher = VideoWidgetUpdater.getInstance(context);
        this.appWidgetManager = AppWidgetManager.getInstance(context);
        this.providerName = new ComponentName(context, VideoWidgetMixProvider.class);
        this.cpDataStore = new WidgetDataWriter(context);
    }

    /**
     * 查找最佳曝光项
     * 考虑优先级策略和已设置的CP
     */
    private List<Integer> findExposureItem(HashMap<Integer, List<CardItemBean>> targetDetail, int pushCpId, List<Integer> settingOrder) {
        // Returns the [cpId, itemType] of the item to show, or an empty list. With pushCpId >= 0,
        // only that cp's list is used. Otherwise a head taken from cpOrder is the fallback, and
        // the smallest sorted head among the candidate cps replaces it. The third argument is the
        // cp id list that updateExposure receives, which isNeedUpdateDetail may fill; when it is
        // null or empty, every cp in targetDetail competes.
        VideoWidgetLog.logDebug("VideoMixDataManager", "findExposureItem: pushCpId = " + pushCpId);
        logDetailMap(new HashMap<>(targetDetail), "findExposureItem: ");
        if (targetDetail == null || targetDetail.isEmpty()) {
            VideoWidgetLog.logDebug("VideoMixDataManager", "findExposureItem error!");
            return new ArrayList<>();
        }
        List<Integer> result = new ArrayList<>();
        int setting_index = 0;
        if (pushCpId >= 0) {
            List<CardItemBean> push_list = targetDetail.get(pushCpId);
            if (push_list != null && push_list.size() > 0) {
                List<CardItemBean> push_list_tmp = new ArrayList<>(push_list);
                // For cp 10000 the pushed order is kept and its first item wins. Every other cp's
                // copy is sorted by CardItemBean's natural order, so the smallest item is chosen.
                // Sorting the copy leaves the caller's list unsorted.
                if (pushCpId != 10000) {
                    Collections.sort(push_list_tmp);
                }
                // The cp id is read from the chosen bean, not taken from pushCpId.
                result.add(push_list_tmp.get(0).getCpId());
                result.add(push_list_tmp.get(0).getItemType());
            } else {
                VideoWidgetLog.logError("VideoMixDataManager", "findExposureItem: cannot find pushCpId.");
            }
        } else {
            CardItemBean minItem = new CardItemBean();
            Iterator<Map.Entry<Integer, List<CardItemBean>>> iterator;
            boolean isFlag = false;

            // setting_index becomes the cpOrder position of the first listed cp that cpOrder
            // contains. For example, cpOrder [4, 9, 2] and list [7, 2, 9] give index 2 (cp 2).
            // With no match it stays 0, the first cp.
            if (settingOrder != null && settingOrder.size() > 0) {
                for (int i = 0; i < settingOrder.size(); i++) {
                    if (cpOrder != null && cpOrder.contains(settingOrder.get(i))) {
                        setting_index = cpOrder.indexOf(settingOrder.get(i));
                        break;
                    }
                }
            }
            if (cpOrder != null && cpOrder.size() != 0) {
                int cpid = cpOrder.get(setting_index);
                List<CardItemBean> priority_list = targetDetail.get(cpid);
                if (priority_list != null && priority_list.size() > 0) {
                    // The fallback uses the unsorted head of that cp's list; the minimum search
                    // below can still override it.
                    CardItemBean itemcard = priority_list.get(0);
                    if (itemcard != null) {
                        int itemtype = itemcard.getItemType();
                        result.add(cpid);
                        result.add(itemtype);
                    } else {
                        VideoWidgetLog.logError("VideoMixDataManager", "findExposureItem: itemBean null.");
                    }
                } else {
                    VideoWidgetLog.logError("VideoMixDataManager", "findExposureItem: cannot find cpId.");
                }
            } else {
                VideoWidgetLog.logError("VideoMixDataManager", "findExposureItem: mCpOrder null.");
            }

            // The candidates are all cps when no list is given; otherwise they are only the listed
            // cps that have a detail entry.
            HashMap<Integer, List<CardItemBean>> settingMap = new HashMap<>();
            if (settingOrder == null || settingOrder.size() <= 0) {
                settingMap = targetDetail;
            } else {
                for (int i = 0; i < settingOrder.size(); i++) {
                    int cpId = settingOrder.get(i);
                    List<CardItemBean> cardItemBeans = targetDetail.get(cpId);
                    if (cardItemBeans != null) {
                        settingMap.put(cpId, cardItemBeans);
                    }
                }

            }
            iterator = settingMap.entrySet().iterator();

            while (iterator != null && iterator.hasNext()) {
                Map.Entry<Integer, List<CardItemBean>> entry = null;
                entry = iterator.next();

                // Sorting a copy leaves the stored list order intact.
                List<CardItemBean> value = new ArrayList(entry.getValue());
                Collections.sort(value);
                if (value.size() > 0) {
                    CardItemBean min = value.get(0);
                    // minItem starts as a default-constructed bean. A head replaces it only if it
                    // compares lower than that bean and lower than every earlier winner. isFlag
                    // records whether any head did.
                    if (min != null && min.compareTo(minItem) < 0) {
                        isFlag = true;
                        minItem = min;
                    }
                }
            }

            // A found minimum overrides the fallback picked from cpOrder above.
            if (isFlag) {
                result.clear();
                result.add(minItem.getCpId());
                result.add(minItem.getItemType());
            }
        }

        if (result.size() <= 1) {
            VideoWidgetLog.logError("VideoMixDataManager", "findExposureItem resut exception!");
        } else {
            VideoWidgetLog.logDebug("VideoMixDataManager", "findExposureItem resut cpid = " + result.get(0) + " itemType = " + result.get(1));
            // When the choice is type 1 but that cp's list starts with a type-0 item, the type-0
            // item is shown instead. For example, [5, 1] becomes [5, 0] when cp 5's list is [type
            // 0, type 1].
            if (result.get(1) == 1) {
                int cpid = result.get(0);
                List<CardItemBean> priority_list = targetDetail.get(cpid);
                if (priority_list != null && priority_list.size() > 0 && priority_list.get(0) != null && priority_list.get(0).getItemType() == 0) {
                    List<Integer> resultTmp = new ArrayList();
                    resultTmp.add(cpid);
                    resultTmp.add(0);
                    result.clear();
                    result.addAll(resultTmp);
                }
            }
        }

        VideoWidgetLog.logDebug("VideoMixDataManager", "findExposureItem finally result = " + result);
        return result;
    }

    /**
     * 获取单例实例
     * @param context 应用上下文
     * @return VideoMixDataManager实例
     */
    public static VideoMixDataManager getInstance(Context context) {
        // Double-checked locking: the unsynchronized read skips the lock once the instance exists,
        // and the second check under LOCK stops two racing first calls from building two
        // instances. Only the first caller's context is used.
        if (instance == null) {
            synchronized(LOCK) {
                if (instance == null) {
                    instance = new VideoMixDataManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 检查CP顺序是否为空
     * @return CP顺序是否为空
     */
    private boolean isOrderEmpty() {
        return cpOrder.isEmpty();
    }

    /**
     * 检查是否需要更新详情数据
     * 比较新旧详情，决定是否需要刷新UI
     */
    private boolean isNeedUpdateDetail(HashMap<Integer, List<CardItemBean>> targetDetail, int pushCpId, List<Integer> settingOrder, List<Integer> updateExposureCpIds) {
        // Decides whether the incoming details differ from allCpDetail. The checks run in order.
        // First, an empty map with a non-empty setting list means no update. Then the single-cp
        // push case is handled; otherwise the full-map case is. Stored null lists or beans make it
        // report true.
        if (!settingOrder.isEmpty() && targetDetail.isEmpty()) {
            VideoWidgetLog.logError("VideoMixDataManager", "isNeedUpdateDetail: targetDetail isEmpty, but settingOrder is not empty!");
            return false;
        } else if (targetDetail == null) {
            VideoWidgetLog.logError("VideoMixDataManager", "isNeedUpdateDetail: targetDetail null!");
            return true;
        } else if (pushCpId >= 0) {
            List<CardItemBean> pList = targetDetail.get(pushCpId);
            if (pList == null) {
                VideoWidgetLog.logError("VideoMixDataManager", "isNeedUpdateDetail: targetDetail not contains pushCpId!");
                return false;
            }
            else {
                // isNullNoData marks a push that carries no real cards: an empty list, or a single
                // item of type -100, -99 or -50. A lone -101 item ends the check at once with no
                // update.
                boolean isNullNoData = false;
                if (pList.size() == 0) {
                    isNullNoData = true;
                } else if (pList.size() == 1) {
                    CardItemBean temp = pList.get(0);
                    if (temp.getItemType() == -101) {
                        VideoWidgetLog.logDebug("VideoMixDataManager", "isNeedUpdateDetail: TYPE_NULL no need update");
                        return false;
                    }

                    if (temp.getItemType() == -100 || temp.getItemType() == -99 || temp.getItemType() == -50) {
                        isNullNoData = true;
                    }
                }

                // With no stored cards, the push counts as new only if the cp is in the setting
                // list.
                List<CardItemBean> oldList = allCpDetail.get(pushCpId);
                if (oldList == null || oldList.size() == 0) {
                    if (oldList != null) {
                        VideoWidgetLog.logError("VideoMixDataManager", "isNeedUpdateDetail: mAllCpDetail has size 0 list!");
                    }

                    return settingOrder.contains(pushCpId);
                } else {
                    List<CardItemBean> oldListTmp = new ArrayList(oldList);
                    CardItemBean oldCardItemBean = oldList.get(0);
                    if (oldCardItemBean != null) {
                        int type = oldCardItemBean.getItemType();
                        // When the push carries no real cards, a stored type-0 head is left out of
                        // the comparison. So stored [type 0, X] against pushed [X] compares [X]
                        // with [X], and reports no change if the beans are equal.
                        if (isNullNoData && type == 0) {
                            VideoWidgetLog.logDebug("VideoMixDataManager", "isNeedUpdateDetail: remove index 0");
                            oldListTmp.remove(0);
                        }

                        // An empty push against a lone stored type-50 placeholder for a set cp
                        // matches the state updateDetailFromPushWithOrder would build, so no
                        // update is reported.
                        if (pList.size() == 0 && oldListTmp.size() == 1) {
                            CardItemBean oldBean = oldListTmp.get(0);
                            if (oldBean != null && oldBean.getItemType() == 50 && settingOrder.contains(pushCpId)) {
                                return false;
                            }
                        }

                        // The comparison uses List.equals, so it depends on CardItemBean.equals,
                        // element by element and in order.
                        return !pList.equals(oldListTmp);
                    } else {
                        VideoWidgetLog.logError("VideoMixDataManager", "isNeedUpdateDetail: push cardItemBean null");
                        return true;
                    }
                }
            }
        } else {
            // Full-map case: it builds a copy of the stored map with type-0 items removed and with
            // any cp left empty omitted, so stored type-0 items never count as a difference
            // against SDK data. Null items are kept.
            HashMap<Integer, List<CardItemBean>> sourceDetailTmp = new HashMap(allCpDetail);
            HashMap<Integer, List<CardItemBean>> newSourceDetail = new HashMap();
            Iterator iterator = sourceDetailTmp.entrySet().iterator();

            List<CardItemBean> list;
            while(iterator != null && iterator.hasNext()) {
                Map.Entry<Integer, List<CardItemBean>> next = (Map.Entry)iterator.next();
                List<CardItemBean> cardItemBeans = next.getValue();
                int cpId = next.getKey();
                if (cardItemBeans == null) {
                    VideoWidgetLog.logError("VideoMixDataManager", "isNeedUpdateDetail: cardItemBeans null!");
                    return true;
                }

                Iterator<CardItemBean> iteratorCardItems = cardItemBeans.iterator();
                list = new ArrayList<>();
                while(iteratorCardItems != null && iteratorCardItems.hasNext()) {
                    CardItemBean cardItem = iteratorCardItems.next();
                    if (cardItem == null || cardItem.getItemType() != 0) {
                        list.add(cardItem);
                    }
                }
                if (list.size() != 0) {
                    newSourceDetail.put(cpId, list);
                }
            }
            // A different cp count means an update. The count includes entries that the loop below
            // would skip.
            if (newSourceDetail.size() != targetDetail.size()) {
                VideoWidgetLog.logDebug("VideoMixDataManager", "isNeedUpdateDetail: size not equal without handoff");
                return true;
            }
            else {
                boolean isNeedUpdate = false;
                Iterator iteratorDetail = targetDetail.entrySet().iterator();
                while(true) {
                    if (!iteratorDetail.hasNext()) {
                        break;
                    }

                    Map.Entry<Integer, List<CardItemBean>> entry = null;
                    entry = (Map.Entry)iteratorDetail.next();

                    list = entry.getValue();
                    int cpId = entry.getKey();
                    List<CardItemBean> targetCardItemBeans = newSourceDetail.get(cpId);
                    // An incoming list of exactly one -101 or -150 item is skipped and counts as
                    // unchanged. updateAllDetailFromSdk later restores the stored list for such
                    // cps through mergeCpDetail: always for -101, and for -150 only when cp 10000
                    // is stored.
                    if (list == null || list.size() != 1 || list.get(0).getItemType() != -101 && list.get(0).getItemType() != -150) {
                        // A cp present on only one side returns true at once.
                        if (list != null && targetCardItemBeans != null) {
                            // An empty incoming list against a lone stored type-50 placeholder is
                            // treated as equal, matching the placeholder that fillEmptyDetails
                            // adds for set cps.
                            if (list.size() == 0 && targetCardItemBeans.size() == 1) {
                                CardItemBean targetCardItemBean = targetCardItemBeans.get(0);
                                if (targetCardItemBean != null && targetCardItemBean.getItemType() == 50) {
                                    continue;
                                }
                            }

                            // Unlike the early returns, a changed list does not stop the loop.
                            // Every changed cp's head cpId is collected into updateExposureCpIds
                            // when that list is non-null, so a manual refresh can limit the
                            // exposure choice to changed cps.
                            if (!list.equals(targetCardItemBeans)) {
                                VideoWidgetLog.logDebug("VideoMixDataManager", "isNeedUpdateDetail: cardItemBeans no equal sourceBeans");
                                if (list.size() > 0) {
                                    CardItemBean exposureItem = list.get(0);
                                    if (updateExposureCpIds != null && exposureItem != null) {
                                        updateExposureCpIds.add(exposureItem.getCpId());
                                    }
                                }

                                isNeedUpdate = true;
                            }
                            continue;
                        }

                        VideoWidgetLog.logError("VideoMixDataManager", "isNeedUpdateDetail: cardItemBeans or sourceBeans null!");
                        return true;
                    }
                }

                return isNeedUpdate;
            }
        }
    }

    /**
     * Logs each bean through describeCard, one line per bean; callers pass a copy of the live map.
     * A null or empty map produces a single error line.
     */
    private void logDetailMap(HashMap<Integer, List<CardItemBean>> testDetail, String methodName) {
        if (testDetail != null && !testDetail.isEmpty()) {
            Iterator it = testDetail.entrySet().iterator();

            while(it != null && it.hasNext()) {
                Map.Entry<Integer, List<CardItemBean>> entry = (Map.Entry)it.next();
                List<CardItemBean> list = entry.getValue();
                if (list != null) {
                    Iterator iteratorCardItems = list.iterator();

                    while(iteratorCardItems != null && iteratorCardItems.hasNext()) {
                        CardItemBean cardItem = (CardItemBean)iteratorCardItems.next();
                        if (cardItem != null) {
                            VideoWidgetLog.logDebug("VideoMixDataManager", methodName + "simpleDetailLog bean = " + cardItem.describeCard());
                        } else {
                            VideoWidgetLog.logDebug("VideoMixDataManager", methodName + "simpleDetailLog bean null");
                        }
                    }
                } else {
                    VideoWidgetLog.logError("VideoMixDataManager", methodName + "simpleDetailLog list null");
                }
            }
        } else {
            VideoWidgetLog.logError("VideoMixDataManager", methodName + "simpleDetailLog mAllCpDetail null");
        }

    }

    /**
     * 保存数据到数据库
     */
    private void saveToDb() {
        // Passes the live cpOrder list and shallow copies of the two maps; the lists inside the
        // copies are still the stored ones.
        if (cpDataStore != null) {
            cpDataStore.updateWidgetData(cpOrder, new HashMap<>(allCpDetail), new HashMap<>(currentShowMap));
        }
    }

    /**
     * 更新CP顺序
     * @param cpOrder CP ID列表
     */
    public void updateCpOrder(List<Integer> cpOrder) {
        VideoWidgetLog.logDebug("VideoMixDataManager", "updateCpOrder: " + cpOrder);
        // Replaces the contents rather than the list object, so the field stays the same list. It
        // neither saves nor refreshes; callers do that.
        this.cpOrder.clear();
        this.cpOrder.addAll(cpOrder);
    }

    /**
     * 更新当前显示内容
     * @param allCpCurrentShow 当前显示的CP和类型映射
     */
    public void updateCurrentShow(HashMap<Integer, List<Integer>> allCpCurrentShow) {
        VideoWidgetLog.logDebug("VideoMixDataManager", "updateCurrentShow: " + allCpCurrentShow);
        // Replaces the whole shown map. Each value is copied into a new CopyOnWriteArrayList, so
        // later changes to the caller's lists do not reach it.
        this.currentShowMap.clear();
        Iterator<Map.Entry<Integer, List<Integer>>> iterator = allCpCurrentShow.entrySet().iterator();
        while(iterator != null && iterator.hasNext()) {
            Map.Entry<Integer, List<Integer>> next = iterator.next();
            CopyOnWriteArrayList<Integer> targetCardItemBeans = new CopyOnWriteArrayList(next.getValue());
            this.currentShowMap.put(next.getKey(), targetCardItemBeans);
        }
    }

    /**
     * 从推送更新CP详情
     * @param pushCpId 推送的CP ID
     * @param cardItemBeans CP详情列表
     * @param settingOrder 设置的CP顺序
     */
    public void updateDetailFromPush(int pushCpId, List<CardItemBean> cardItemBeans, List<Integer> settingOrder) {
        // A push with the manual-refresh flag off.
        updateDetailFromPushWithOrder(pushCpId, cardItemBeans, settingOrder, false);
    }

    /**
     * 更新CP详情从推送（带手动刷新标志）
     * 处理推送数据并更新UI
     *
     * @param pushCpId 推送的CP ID
     * @param cardItemBeans CP详情列表
     * @param settingOrder 设置的CP顺序
     * @param isManualRefresh 是否手动刷新
     */
    public void updateDetailFromPushWithOrder(int pushCpId, List<CardItemBean> cardItemBeans, List<Integer> settingOrder, boolean isManualRefresh) {
        // Applies one cp's pushed cards. It stops unless isNeedUpdateDetail reports a change.
        // Otherwise it updates allCpDetail and sometimes cpOrder, picks the shown item through
        // updateExposure with this cp, refreshes and saves. The delete path uses handleCpDelete
        // instead of updateExposure. Branches that return early skip both the refresh and the
        // save.
        if (cardItemBeans == null) {
            return;
        }
        // Moves cp 10000 to the end of the caller's list, changing that list in place: [10000, 3,
        // 7] becomes [3, 7, 10000]. isNeedUpdateDetail and findIndexInOrder then see that order.
        if (settingOrder.contains(10000)) {
            settingOrder.remove(Integer.valueOf(10000));
            settingOrder.add(10000);
        }
        VideoWidgetLog.logDebug("VideoMixDataManager", "updateDetailFromPush: \t cpId = " +
                pushCpId + "\t cpDetail = " + cardItemBeans + "\t settingOrder = " + settingOrder);
        HashMap<Integer, List<CardItemBean>> targetDetail = new HashMap<>();
        // A one-entry map lets the push reuse the map-based comparison and exposure code.
        targetDetail.put(pushCpId, cardItemBeans);
        logDetailMap(targetDetail, "updateDetailFromPush: ");
        boolean isNeedUpdate = isNeedUpdateDetail(targetDetail, pushCpId, settingOrder, null);
        if (!isNeedUpdate) {
            VideoWidgetLog.logDebug("VideoMixDataManager", "updateDetailFromPush: but no need");
            return;
        }
        dumpMemoryData();
        // isMysteryCard holds only for a push to cp 10000 whose head is type 1 or -200 while the
        // stored head of cp 10000 is -150. storedMysteryCards is assigned inside the && chain, so
        // the stored list is copied only after the earlier tests pass.
        List<CardItemBean> storedMysteryCards;
        // 检查是否为Mystery卡片更新
        boolean isMysteryCard = pushCpId == 10000 && cardItemBeans.size() != 0
                && (cardItemBeans.get(0).getItemType() == 1 || cardItemBeans.get(0).getItemType() == -200)
                && (storedMysteryCards = new ArrayList(allCpDetail.get(pushCpId) != null ? allCpDetail.get(pushCpId) : Collections.emptyList())).size() > 0
                && storedMysteryCards.get(0).getItemType() == -150;
        // For a known cp, an empty push either removes it (when it is no longer set) or keeps it
        // with a placeholder; a non-empty push replaces its cards.
        if (cpOrder.contains(pushCpId)) {
            if (cardItemBeans.size() == 0) {
                // An empty push for a cp missing from the setting list deletes the cp. If its
                // stored head is a type-0 item, only that item is kept instead, and the cp stays
                // in cpOrder.
                boolean isDeleteCard = !settingOrder.contains(pushCpId);
                if (isDeleteCard) {
                    List<CardItemBean> storedCards = new ArrayList(allCpDetail.get(pushCpId) != null ? allCpDetail.get(pushCpId) : Collections.emptyList());
                    if (storedCards.size() > 0 && storedCards.get(0) != null
                            && storedCards.get(0).getItemType() == 0) {
                        CardItemBean handoffItem = storedCards.get(0);
                        List<CardItemBean> handOffOnly = new ArrayList<>();
                        handOffOnly.add(handoffItem);
                        allCpDetail.put(pushCpId, new CopyOnWriteArrayList<>(handOffOnly));
                        updateExposure(new HashMap(allCpDetail), pushCpId, null);
                        refreshWithFlags(isManualRefresh, isMysteryCard);
                    } else {
                        handleCpDelete(pushCpId);
                    }
                } else {
                    // A cp that is still set but has no cards gets a type-50 placeholder, placed
                    // after a stored type-0 head if there is one. For example, stored [type 0, A]
                    // becomes [type 0, type 50].
                    CardItemBean cardItemBean = new CardItemBean();
                    cardItemBean.setCpId(pushCpId);
                    cardItemBean.setItemType(50);
                    List<CardItemBean> storedCards = new ArrayList(allCpDetail.get(pushCpId) != null ? allCpDetail.get(pushCpId) : Collections.emptyList());
                    List<CardItemBean> newCards = new ArrayList<>();
                    if (storedCards.size() > 0 && storedCards.get(0) != null
                            && storedCards.get(0).getItemType() == 0) {
                        newCards.add(storedCards.get(0));
                    }
                    newCards.add(cardItemBean);
                    allCpDetail.put(pushCpId, new CopyOnWriteArrayList<>(newCards));
                    updateExposure(new HashMap(allCpDetail), pushCpId, null);
                    refreshWithFlags(isManualRefresh, isMysteryCard);
                }
            } else {
                List<CardItemBean> storedCards = new ArrayList(allCpDetail.get(pushCpId) != null ? allCpDetail.get(pushCpId) : Collections.emptyList());
                // With a stored type-0 head, the head survives only when the push is a single
                // -100, -99 or -50 item; any other push drops it. The cp is then moved to the
                // position findIndexInOrder computes from the order without it, so its old
                // position does not affect the index.
                if (storedCards.size() > 0 && storedCards.get(0) != null && storedCards.get(0).getItemType() == 0) {
                    CardItemBean handoffBean = storedCards.get(0);
                    List<CardItemBean> newCards = new ArrayList<>();
                    CardItemBean topBean = cardItemBeans.get(0);
                    if (cardItemBeans.size() == 1 && topBean != null && (topBean.getItemType() == -100 || topBean.getItemType() == -99 || topBean.getItemType() == -50)) {
                        newCards.add(handoffBean);
                    }
                    newCards.addAll(cardItemBeans);
                    allCpDetail.put(pushCpId, new CopyOnWriteArrayList<>(newCards));
                    List<Integer> nowCpOrderTmp = new ArrayList<>(cpOrder);
                    nowCpOrderTmp.remove(Integer.valueOf(pushCpId));
                    int index = findIndexInOrder(pushCpId, settingOrder, nowCpOrderTmp);
                    cpOrder.remove(Integer.valueOf(pushCpId));
                    cpOrder.add(index, pushCpId);
                } else {
                    // Without a type-0 head, the pushed list simply replaces the stored one, and
                    // cpOrder is left as it is.
                    allCpDetail.put(pushCpId, new CopyOnWriteArrayList<>(cardItemBeans));
                }
                updateExposure(new HashMap(allCpDetail), pushCpId, null);
                refreshWithFlags(isManualRefresh, isMysteryCard);
            }

        } else if (cardItemBeans.size() == 0) {
            VideoWidgetLog.logError("VideoMixDataManager", "updateDetailFromPush: mCpOrder not contain and cpDetail size 0");
            return;
        } else if (!settingOrder.contains(pushCpId)) {
            VideoWidgetLog.logDebug("VideoMixDataManager", "updateDetailFromPush but setting not contains cp.");
            return;
        } else {
            // findIndexInOrder returns a value from 0 to cpOrder.size(), which is a valid position
            // for add(index, ...).
            int index = findIndexInOrder(pushCpId, settingOrder, cpOrder);
            VideoWidgetLog.logDebug("VideoMixDataManager", "updateDetailFromPush: findIndexInOrder index = " + index + cpOrder.toString());
            if (index != -1) {
                cpOrder.add(index, pushCpId);
                CopyOnWriteArrayList<CardItemBean> arrayList = new CopyOnWriteArrayList(cardItemBeans);
                allCpDetail.put(pushCpId, arrayList);
                updateExposure(new HashMap(allCpDetail), pushCpId, null);
                refreshWithFlags(isManualRefresh, isMysteryCard);
            } else {
                return;
            }
        }

        // Reached only by the branches that changed state, including the handleCpDelete path.
        saveToDb();
    }

    /**
     * 根据新的顺序和类型更新所有数据
     * 处理设置更新和清除Handoff卡片
     *
     * @param settingOrder 设置的CP顺序
     * @param settingType 设置的类型映射
     */
    public void updateOrderBySetting(List<Integer> settingOrder, HashMap<Integer, Integer> settingType) {
        // Rebuilds the order and details from a new setting. With a setting list, cps keep their
        // stored cards in the setting order and unset cps are dropped. With no setting list, only
        // cps holding a type-0 item survive, each reduced to that item. Both paths recompute the
        // shown item over all remaining cps, then refresh and save.
        VideoWidgetLog.logDebug("VideoMixDataManager", "updateOrderBySetting: settingOrder = " + settingOrder + " settingType = " + settingType);
        dumpMemoryData();
        // settingType must also be non-empty; otherwise nothing changes and nothing is saved.
        if (settingOrder != null && settingOrder.size() != 0) {
            if (settingType != null && !settingType.isEmpty()) {
                VideoWidgetLog.logDebug("VideoMixDataManager", "updateOrderBySetting.settingType = " + settingType.toString());
                List<Integer> settingOrderTmp = new ArrayList<>();
                HashMap<Integer, List<CardItemBean>> cardItemMapTmp = new HashMap<>();
                // Example: cpOrder [4, 9], settingOrder [9, 2, 6] and settingType {2: -100, 6:
                // -101} give order [9, 2], with cp 9's stored cards and a single -100 placeholder
                // for cp 2. Cp 4 is dropped, and cp 6 is skipped because its type is -101. Any
                // type other than -100 and -101 yields a -99 placeholder, and a cp with no type
                // entry is skipped.
                for (int i = 0; i < settingOrder.size(); i++) {
                    int cpId = settingOrder.get(i);
                    if (cpOrder.contains(cpId)) {
                        settingOrderTmp.add(cpId);
                        cardItemMapTmp.put(cpId, allCpDetail.get(cpId));
                    } else if (settingType.containsKey(cpId)) {
                        int type = settingType.get(cpId);
                        if (type != -101) {
                            settingOrderTmp.add(cpId);
                            List<CardItemBean> cardItemBeans = new ArrayList<>();
                            CardItemBean itemBean = new CardItemBean();
                            itemBean.setCpId(cpId);
                            if (type == -100) {
                                itemBean.setItemType(-100);
                            } else {
                                itemBean.setItemType(-99);
                            }
                            cardItemBeans.add(itemBean);
                            cardItemMapTmp.put(cpId, cardItemBeans);
                        }
                    }
                }
                updateCpOrder(settingOrderTmp);
                replaceCpDetail(cardItemMapTmp);
                updateExposure(new HashMap(cardItemMapTmp), -1, null);
                // With no cps left, refreshAll is used instead of the memory-based refresh.
                if (settingOrderTmp.size() == 0) {
                    VideoWidgetUpdater.getInstance(context).refreshAll();
                } else {
                    refreshWidgetView();
                }

                saveToDb();
            } else {
                VideoWidgetLog.logError("VideoMixDataManager", "updateOrderBySetting: settingType error.");
            }
        } else if (cpOrder.size() == 0) {
            return;
        } else {
            List<Integer> settingOrderTmp = new ArrayList<>();
            HashMap<Integer, List<CardItemBean>> cardItemMapTmp = new HashMap<>();
            // Example: cpOrder [3, 5], with cp 3 holding [A type 1, H type 0] and cp 5 holding [B
            // type 1], leaves order [3] and details {3: [H]}. Only the first type-0 item of each
            // cp is kept.
            Iterator orderIterator = cpOrder.iterator();

            while(orderIterator != null && orderIterator.hasNext()) {
                int cpIdTmp = (Integer)orderIterator.next();
                List<CardItemBean> cardItemBeans = new ArrayList<>();
                Iterator iterator = allCpDetail.get(cpIdTmp).iterator();

                while(iterator != null && iterator.hasNext()) {
                    CardItemBean cardItemBean = (CardItemBean)iterator.next();
                    if (cardItemBean.getItemType() == 0) {
                        settingOrderTmp.add(cpIdTmp);
                        cardItemBeans.add(cardItemBean);
                        cardItemMapTmp.put(cpIdTmp, cardItemBeans);
                        break;
                    }
                }
            }
            updateCpOrder(settingOrderTmp);
            replaceCpDetail(cardItemMapTmp);
            updateExposure(new HashMap(cardItemMapTmp), -1, null);
            if (settingOrderTmp.size() == 0) {
                VideoWidgetUpdater.getInstance(context).refreshAll();
            } else {
                refreshWidgetView();
            }

            saveToDb();
        }
    }

    /**
     * 从内存更新UI
     * @param appWidgetIds Widget ID数组
     * @param isManualRefresh 是否手动刷新
     * @param isMysteryCardUpdate 是否为Mystery卡片更新
     */
    public void updateFromMemory(int[] appWidgetIds, boolean isManualRefresh, boolean isMysteryCardUpdate) {
        // Copies the three structures into new collections before handing them to
        // pushWidgetUpdate, so later changes to the fields do not alter what the updater received.
        // The card lists inside the maps are still shared.
        HashMap<Integer, List<CardItemBean>> cpDetailTmp = new HashMap(allCpDetail);
        ArrayList<Integer> cpOrderTmp = new ArrayList(cpOrder);
        HashMap<Integer, List<Integer>> showMapTmp = new HashMap<>(currentShowMap);
        VideoWidgetLog.logDebug("VideoMixDataManager", "updateFromMemory: order = " + cpOrder + " showMap = " + showMapTmp.toString());
        logDetailMap(new HashMap(allCpDetail), "updateFromMemory: ");
        widgetRefresher.pushWidgetUpdate(cpOrderTmp, cpDetailTmp, appWidgetIds, showMapTmp, isManualRefresh, isMysteryCardUpdate);
    }


    /**
     * 从SDK添加HandOff内容
     * 处理handoff数据并更新widget
     *
     * @param cpId CP ID
     * @param cardItemBean 卡片详情
     * @param settingOrder 设置的CP顺序
     */
    public void addHandOffFromSdk(int cpId, CardItemBean cardItemBean, List<Integer> settingOrder) {
        // Puts the given bean at the head of a cp's list and makes [cpId, 0] the shown item on
        // every widget, whatever the bean's own type. Any pending HandOverManager job for the cp
        // is cancelled first. An empty order starts fresh; a known cp has its type-0 head
        // replaced, or the bean prepended; an unknown cp is inserted at its setting position or at
        // the front. saveToDb runs in every case.
        VideoWidgetLog.logDebug("VideoMixDataManager", "addHandOffFromSdk: cpId = " + cpId + " bean = " + cardItemBean + " settingOrder = " + settingOrder);
        dumpMemoryData();
        HandOverManager.getInstance(context).cancelExistJob(cpId);
        // clearOrderAndDetail also drops any detail and shown entries that could remain without an
        // order.
        if (isOrderEmpty()) {
            clearOrderAndDetail();
            cpOrder.add(cpId);
            List<CardItemBean> cards = new ArrayList<>();
            cards.add(cardItemBean);
            allCpDetail.put(cpId, new CopyOnWriteArrayList<>(cards));
            setCurrentShow(cpId, 0);
            refreshWidgetView();
        } else if (cpOrder.contains(cpId)) {
            // The stored list is changed in place and then copied into a new list under the same
            // key. If the cp has no stored cards, nothing changes, but saveToDb still runs.
            List<CardItemBean> cards = allCpDetail.get(cpId);
            if (cards != null && cards.size() > 0) {
                if (cards.get(0).getItemType() == 0) {
                    cards.remove(0);
                }
                cards.add(0, cardItemBean);
                allCpDetail.put(cpId, new CopyOnWriteArrayList<>(cards));
                setCurrentShow(cpId, 0);
                refreshWidgetView();
            }
        } else {
            if (settingOrder.contains(cpId)) {
                int index = findIndexInOrder(cpId, settingOrder, cpOrder);
                VideoWidgetLog.logDebug("VideoMixDataManager", "addHandOffFromSdk: findIndexInOrder index = " + index);
                cpOrder.add(index, cpId);
            } else {
                // A cp outside the setting list goes first; for example, order [3, 7] becomes [cp,
                // 3, 7].
                cpOrder.add(0, cpId);
            }
            List<CardItemBean> cards = new ArrayList<>();
            cards.add(cardItemBean);
            allCpDetail.put(cpId, new CopyOnWriteArrayList<>(cards));
            setCurrentShow(cpId, 0);
            refreshWidgetView();
        }

        saveToDb();
    }

    /**
     * 清空CP顺序、详情和显示映射
     */
    public void clearOrderAndDetail() {
        // Clears memory only. It neither refreshes widgets nor saves, so callers do that when
        // needed.
        VideoWidgetLog.logDebug("VideoMixDataManager", "clearOrderAndDetail: ");
        this.cpOrder.clear();
        this.allCpDetail.clear();
        this.currentShowMap.clear();
    }

    /**
     * 删除所有HandOff卡片
     * 处理设置清除handoff的情况
     */
    public void deleteAllHandOffBySetting() {
        // Removes every type-0 item from every cp, then removes any cp left empty from the order
        // and the details. When no type-0 item existed, nothing is refreshed or saved.
        VideoWidgetLog.logDebug("VideoMixDataManager", "deleteAllHandOffBySetting: ");
        dumpMemoryData();
        boolean isNeedUpdate = false;
        List<Integer> needDeletedCpId = new ArrayList<>();
        Iterator iterator = allCpDetail.entrySet().iterator();

        while(iterator != null && iterator.hasNext()) {
            Map.Entry<Integer, CopyOnWriteArrayList<CardItemBean>> entry = (Map.Entry)iterator.next();
            CopyOnWriteArrayList<CardItemBean> list = entry.getValue();
            if (list == null) {
                continue;
            }
            int cpId = entry.getKey();
            VideoWidgetLog.logDebug("VideoMixDataManager", "cpId = " + cpId + " list = " + list);
            int realSize = list.size();

            // The loop iterates over the CopyOnWriteArrayList snapshot, so removing from the list
            // inside it neither throws nor skips items. realSize tracks how many remain: [type 0,
            // type 1] leaves 1, so that cp stays.
            for (CardItemBean cardItemBean : list) {
                if (cardItemBean.getItemType() == 0) {
                    list.remove(cardItemBean);
                    --realSize;
                    isNeedUpdate = true;
                }
            }

            if (realSize == 0) {
                needDeletedCpId.add(cpId);
            }
        }

        VideoWidgetLog.logDebug("VideoMixDataManager", "deleteAllHandOffBySetting: needDeletedCpId = " + needDeletedCpId + " isNeedUpdate = " + isNeedUpdate);
        if (isNeedUpdate) {
            cpOrder.removeAll(needDeletedCpId);
            iterator = needDeletedCpId.iterator();

            while(iterator != null && iterator.hasNext()) {
                int cpId = (Integer)iterator.next();
                allCpDetail.remove(cpId);
            }

            VideoWidgetLog.logDebug("VideoMixDataManager", "deleteAllHandOffBySetting: order = " + cpOrder + " allCpDetail = " + allCpDetail);
            // The shown item is recomputed over all remaining cps, because the removed item may
            // have been the one on display.
            updateExposure(new HashMap(allCpDetail), -1, null);
            refreshWidgetView();
            saveToDb();
        }
    }

    /**
     * 通过任务调度删除HandOff卡片
     * @param cpId CP ID
     * @param videoWebUrl 视频Web URL
     */
    public void deleteHandOffByJob(int cpId, String videoWebUrl) {
        // Removes the type-0 items of one cp; videoWebUrl is only logged. If the cp has no list,
        // or nothing was removed, the state is left as it is and nothing is saved.
        CopyOnWriteArrayList<CardItemBean> arrayList = allCpDetail.get(cpId);
        VideoWidgetLog.logDebug("VideoMixDataManager", "deleteHandOffByJob: cpId = " + cpId + " list = " + arrayList + " videoWebUrl = " + videoWebUrl);
        dumpMemoryData();
        if (arrayList != null && arrayList.size() != 0) {
            boolean isRemove = false;
            Iterator itemIterator = arrayList.iterator();

            // The iterator walks a snapshot, so the in-loop remove is allowed and every item is
            // visited.
            while(itemIterator != null && itemIterator.hasNext()) {
                CardItemBean cardItem = (CardItemBean)itemIterator.next();
                if (cardItem.getItemType() == 0) {
                    arrayList.remove(cardItem);
                    isRemove = true;
                }
            }

            if (!isRemove) {
                VideoWidgetLog.logDebug("VideoMixDataManager", "deleteHandOffByJob: no find removed");
                return;
            }
            // If cards remain, the new head becomes the shown item on every widget. An emptied cp
            // goes to handleCpDelete, which picks a neighbour or clears everything.
            if (arrayList.size() > 0) {
                CardItemBean cardItem = arrayList.get(0);
                setCurrentShow(cardItem.getCpId(), cardItem.getItemType());
                refreshWidgetView();
            } else {
                handleCpDelete(cpId);
            }
            saveToDb();
        }
    }

    /**
     *
     * 输出内存数据用于调试
     * 序列化输出当前内存中的数据用于问题排查
     */
    public void dumpMemoryData() {
        // Callers run this before a change, so the log shows the prior order and details.
        VideoWidgetLog.logDebug("VideoMixDataManager", "dumpMemoryData: mCpOrder = " + cpOrder);
        logDetailMap(new HashMap(allCpDetail), "dumpMemoryData: ");
    }

    /**
     * 返回该APPInfoMap对象
     * @return HashMap<Integer, List<String>> 返回应用信息的Map对象
     */
    public HashMap<Integer, List<String>> getAppInfoMap() {
        return appInfoMap;
    }

    /**
     * 清除所有持久化数据
     */
    public void clearPersistedData() {
        // Delegates to WidgetInitializer; the in-memory order, details and shown map are left as
        // they are.
        new WidgetInitializer(context).clearData();
    }

    /**
     * 从数据库初始化小部件视图
     */
    public void initWidgetViewFromDb(ArrayList<Integer> cpOrder,
                                       HashMap<Integer, List<CardItemBean>> cpCardItems,
                                       HashMap<Integer, List<Integer>> currentShowItem) {
        // The parameters go to the updater unchanged. The cpOrder parameter shadows the field, and
        // nothing here loads the data into memory.
        VideoWidgetLog.logDebug("VideoMixDataManager", "initWidgetViewFromDb: updateOrderAndDetail");
        widgetRefresher.refreshWidgets(cpOrder, cpCardItems, currentShowItem);
    }

    /**
     * 刷新小部件
     */
    public void refreshWidgets() {
        // Sends a manual update built from snapshots of current memory; updateAllDetailFromSdk
        // uses it when a manual refresh finds no change.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(providerName);
        HashMap<Integer, List<CardItemBean>> cpDetail = new HashMap<>(allCpDetail);
        ArrayList<Integer> cpOrderList = new ArrayList<>(cpOrder);
        HashMap<Integer, List<Integer>> showMap = new HashMap<>(currentShowMap);
        widgetRefresher.sendManualUpdate(appWidgetIds, cpOrderList, cpDetail, showMap);
    }

    /**
     * 释放资源
     */
    public void release() {
        // Releases the updater and clears memory, then drops the singleton, so the next
        // getInstance builds a new instance with a new updater. appInfoMap and the persisted data
        // are left untouched.
        if (widgetRefresher != null) {
            widgetRefresher.release();
            widgetRefresher = null;
        }
        cpOrder.clear();
        allCpDetail.clear();
        currentShowMap.clear();
        instance = null;
    }

    /**
     * 设置当前显示的内容
     */
    public void setCurrentShow(int cpId, int type) {
        // currentShowMap is keyed by app widget id, and every widget of the provider gets the same
        // [cpId, type] pair in its own list. Entries for ids that are no longer placed are not
        // removed, and with no widgets nothing is written.
        List<Integer> showList = new ArrayList<>();
        showList.add(cpId);
        showList.add(type);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(providerName);
        for (int appWidgetId : appWidgetIds) {
            currentShowMap.put(appWidgetId, new CopyOnWriteArrayList<>(showList));
        }
    }

    /**
     * 更新CP详情从SDK
     */
    public void updateAllDetailFromSdk(List<Integer> settingOrder,
                                        HashMap<Integer, List<CardItemBean>> cpCardItems,
                                        boolean isManualRefresh, boolean isMysteryCardRefresh) {
        // Applies a full map of cards from the SDK. It compares with memory, keeps stored type-0
        // heads, adds placeholders and sets the order from the setting list. It then restores
        // stored lists for cps marked -101 (or -150), replaces the details, picks the shown item,
        // refreshes and saves. Both settingOrder and cpCardItems, including the lists inside, are
        // changed in place.
        VideoWidgetLog.logDebug("VideoMixDataManager", "updateAllDetailFromSdk:"
                + cpCardItems + " settingOrder = " + settingOrder + " isManualRefresh = " + isManualRefresh);

        // Only a manual refresh collects the ids of changed cps, so only then is the exposure
        // choice limited to changed cps.
        List<Integer> updateExposureCpIds = isManualRefresh ? new ArrayList<>() : null;

        boolean isNeedUpdate = isNeedUpdateDetail(cpCardItems, -1, settingOrder, updateExposureCpIds);
        if (!isNeedUpdate) {
            VideoWidgetLog.logDebug("VideoMixDataManager", "updateAllDetailFromSdk: "
                    + "but no need and isManualRefresh = " + isManualRefresh);
            // A manual refresh with no change still redraws the widgets from current memory.
            if (isManualRefresh) {
                refreshWidgets();
            }
            return;
        }
        if (isManualRefresh) {
            VideoWidgetLog.logDebug("VideoMixDataManager", "updateAllDetailFromSdk: "
                    + "need update and isManualRefresh = " + isManualRefresh
                    + " ManualSuggestCp0 = "
                    + (updateExposureCpIds != null && updateExposureCpIds.size() > 0
                    ? updateExposureCpIds.get(0) : null));
        }
        logDetailMap(cpCardItems, "updateAllDetailFromSdk: ");
        dumpMemoryData();

        // 保留handoff卡片
        List<CardItemBean> cardItemBeans = new ArrayList<>();

        // Handles each ordered cp whose stored head is type 0. If the SDK sent that cp, the head
        // is prepended to the incoming list, unless that list is null or starts with a -101 item.
        // If the SDK did not send it, the head is collected so it can be re-added as a cp of its
        // own.
        for (int cpTmp : cpOrder) {
            CopyOnWriteArrayList<CardItemBean> storedList = allCpDetail.get(cpTmp);
            List<CardItemBean> storedCards = new ArrayList<>();
            if (storedList != null) {
                storedCards.addAll(storedList);
            }
            if (storedCards.size() > 0) {
                CardItemBean storedHead = storedCards.get(0);
                if (storedHead.getItemType() == 0) {
                    if (cpCardItems.containsKey(cpTmp)) {
                        List<CardItemBean> incomingCards = cpCardItems.get(cpTmp);
                        if (incomingCards == null || incomingCards.size() <= 0
                                || incomingCards.get(0) == null
                                || incomingCards.get(0).getItemType() != -101) {
                            if (incomingCards == null) {
                                continue;
                            }
                            incomingCards.add(0, storedHead);
                        }

                    } else {
                        cardItemBeans.add(storedHead);
                    }
                }
            }
        }

        // The collected heads are sorted and prepended to the setting list from last to first, so
        // they lead in sorted order. For example, sorted [H3, H8] gives [3, 8] followed by the
        // earlier list. Each of these cps gets a one-item list.
        Collections.sort(cardItemBeans);

        for (int i = cardItemBeans.size() - 1; i >= 0; i--) {
            CardItemBean cardItemBean = cardItemBeans.get(i);
            int cpTmp = cardItemBean.getCpId();

            settingOrder.add(0, cpTmp);
            List<CardItemBean> listTmpSource = new ArrayList<>();
            listTmpSource.add(cardItemBean);
            cpCardItems.put(cpTmp, listTmpSource);
        }

        // Empty lists for set cps get a type-50 placeholder before the order and details are
        // stored.
        fillEmptyDetails(settingOrder, cpCardItems);

        // The order is set before mergeCpDetail, so that method's removals apply to the new order.
        // mergeCpDetail must also run before replaceCpDetail, which clears the allCpDetail that
        // mergeCpDetail reads from.
        updateCpOrder(settingOrder);
        mergeCpDetail(new HashMap<>(allCpDetail), cpCardItems);
        replaceCpDetail(cpCardItems);

        // A refresh for cp 10000 takes the shown item from cp 10000's list in its given order.
        // Otherwise it is the minimum over all cps, or over only the changed cps on a manual
        // refresh.
        int updateExposureCp = isMysteryCardRefresh ? 10000 : -1;
        updateExposure(new HashMap<>(allCpDetail), updateExposureCp, updateExposureCpIds);
        refreshWithFlags(isManualRefresh, false);

        saveToDb();
    }

    /**
     * 刷新小部件视图
     */
    public void refreshWidgetView() {
        // Refreshes with both flags off.
        refreshWithFlags(false, false);
    }

    /**
     * 通过标志位刷新
     */
    public void refreshWithFlags(boolean isManualRefresh, boolean isMysteryCardUpdate) {
        // Widget ids are looked up on every call, so the refresh covers the widgets placed at that
        // moment.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(providerName);
        updateFromMemory(appWidgetIds, isManualRefresh, isMysteryCardUpdate);
    }

    /**
     * 更新应用Bean列表
     */
    public void updateAppBeanList(List<AppBean> appBeanList) {
        // A null list leaves the map unchanged. Otherwise a new map replaces the old one, so cps
        // missing from the list drop out.
        VideoWidgetLog.logDebug("VideoMixDataManager", "updateAppBeanList list = " + appBeanList);
        if (appBeanList == null) {
            return;
        }
        appInfoMap = new HashMap<>();
        for (AppBean appBean : appBeanList) {
            List<String> infoList = new ArrayList<>();
            // Arrays.binarySearch needs getItemIds() sorted in ascending order; the index it finds
            // selects the type string at the same position in getItemTypes().
            int index = Arrays.binarySearch(
                    VideoWidgetModel.getInstance(context).getItemIds(), appBean.getCpId());
            infoList.add(appBean.getAppName());
            infoList.add(VideoWidgetModel.getInstance(context).getItemTypes()[index]);
            appInfoMap.put(appBean.getCpId(), infoList);
        }
    }

    /**
     * 替换CP详情
     */
    public void replaceCpDetail(HashMap<Integer, List<CardItemBean>> cpDetails) {
        // Clears all details and copies each incoming list into a new CopyOnWriteArrayList, so
        // later edits to the caller's lists do not reach memory. cpOrder is not touched.
        VideoWidgetLog.logDebug("VideoMixDataManager", "updateCpDetail: " + cpDetails);
        allCpDetail.clear();
        for (Map.Entry<Integer, List<CardItemBean>> entry : cpDetails.entrySet()) {
            CopyOnWriteArrayList<CardItemBean> targetCardItemBeans = new CopyOnWriteArrayList<>(entry.getValue());
            allCpDetail.put(entry.getKey(), targetCardItemBeans);
        }
    }

    private void updateExposure(HashMap<Integer, List<CardItemBean>> targetDetail, int pushCpId, List<Integer> exposureCpId) {
        // Sets the shown item on every widget when findExposureItem returns a pair; an empty
        // result leaves the shown map unchanged.
        List<Integer> result = this.findExposureItem(targetDetail, pushCpId, exposureCpId);
        if (result != null && result.size() > 1) {
            this.setCurrentShow(result.get(0), result.get(1));
        }
    }

    private void mergeCpDetail(HashMap<Integer, List<CardItemBean>> sourceDetail, HashMap<Integer, List<CardItemBean>> targetDetail) {
        // For each incoming cp whose list holds a -101 item, or a -150 item while cp 10000 has
        // stored details, the stored list from allCpDetail replaces the incoming one. With no
        // stored cards, the cp is removed from the incoming map and from cpOrder. sourceDetail is
        // only checked for the 10000 key.
        if (sourceDetail != null && targetDetail != null) {
            List<Integer> needUpdateCp = new ArrayList<>();

            for (Map.Entry<Integer, List<CardItemBean>> cpDetail : targetDetail.entrySet()) {
                List<CardItemBean> list = cpDetail.getValue();
                int cpId = cpDetail.getKey();
                for (CardItemBean bean : list) {
                    // && binds tighter than ||, so a -101 item qualifies on its own, while a -150
                    // item also needs cp 10000 to be stored.
                    if (bean.getItemType() == -101 || bean.getItemType() == -150 && sourceDetail.containsKey(10000)) {
                        needUpdateCp.add(cpId);
                        break;
                    }
                }
            }

            VideoWidgetLog.logDebug("VideoMixDataManager", "needUpdateCp = " + needUpdateCp);

            for (int cpname : needUpdateCp) {
                List<CardItemBean> sourceList = allCpDetail.get(cpname);
                if (sourceList != null && sourceList.size() > 0) {
                    targetDetail.put(cpname, sourceList);
                } else {
                    targetDetail.remove(cpname);
                    cpOrder.remove(Integer.valueOf(cpname));
                }
            }
        }
    }

    private void handleCpDelete(int deleteCpId) {
        // Removes a cp and moves the shown item to a neighbour: the previous cp when there is one,
        // otherwise the next. It does not save; callers do.
        VideoWidgetLog.logDebug("VideoMixDataManager", "dealWithCpDelete: deleteCpId = " + deleteCpId + " mCpOrder = " + cpOrder);
        int index = cpOrder.indexOf(deleteCpId);
        int cpid;
        List<CardItemBean> nextCpCards;
        // Covers index 0 (the first cp) or -1 (absent). Everything is cleared and refreshAll is
        // used when the order has one cp, or has two cps and the one at index + 1 is 10000; for
        // example, deleting 4 from [4, 10000]. Otherwise the next cp is shown, and the removal
        // happens only if that cp has cards.
        if (!(index > 0)) {
            if (cpOrder.size() != 1 && (cpOrder.size() != 2 || cpOrder.get(index + 1) != 10000)) {
                cpid = cpOrder.get(index + 1);
                nextCpCards = allCpDetail.get(cpid);
                if (nextCpCards != null && nextCpCards.size() != 0) {
                    setCurrentShow(cpid, nextCpCards.get(0).getItemType());
                    cpOrder.remove(Integer.valueOf(deleteCpId));
                    allCpDetail.remove(deleteCpId);
                    refreshWidgetView();
                }
            } else {
                clearOrderAndDetail();
                VideoWidgetUpdater.getInstance(context).refreshAll();
            }
        } else {
            // Example: deleting 2 from order [4, 7, 2] shows the head type of cp 7 and leaves [4,
            // 7].
            cpid = cpOrder.get(index - 1);
            setCurrentShow(cpid, allCpDetail.get(cpid).get(0).getItemType());
            cpOrder.remove(Integer.valueOf(deleteCpId));
            allCpDetail.remove(deleteCpId);
            refreshWidgetView();
        }

    }

    private void fillEmptyDetails(List<Integer> settingOrder, HashMap<Integer, List<CardItemBean>> cpDetails) {
        // Adds a type-50 placeholder, in place, to each empty list whose cp is in the setting
        // list, so those lists must be mutable. Null lists and unset cps are left alone.
        Iterator iterator = cpDetails.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Integer, List<CardItemBean>> entry = (Map.Entry)iterator.next();
            List<CardItemBean> cardItems = entry.getValue();
            int cpId = entry.getKey();
            if (settingOrder != null && settingOrder.contains(cpId) && cardItems != null && cardItems.size() == 0) {
                CardItemBean itemBean = new CardItemBean();
                itemBean.setCpId(entry.getKey());
                itemBean.setItemType(50);
                cardItems.add(itemBean);
            }
        }
    }

    private int findIndexInOrder(int pushCpId, List<Integer> settingOrder, List<Integer> nowCpOrderTmp) {
        // Computes where pushCpId goes in nowCpOrderTmp so that it follows the setting order. It
        // goes right after the nearest earlier set cp that is present, or otherwise after the
        // leading cps that are not in settingOrder. The result ranges from 0 to the list size, and
        // an empty or null list gives 0.
        int setting_index = 0;
        if (nowCpOrderTmp != null && nowCpOrderTmp.size() != 0) {
            int index = 0;

            int setting_i;
            // index counts the leading cps that are not in settingOrder; for example, [8, 3, 7]
            // with setting [3, 5, 7] gives 1.
            for(setting_i = 0; setting_i < nowCpOrderTmp.size() && !settingOrder.contains(nowCpOrderTmp.get(setting_i)); ++setting_i) {
                ++index;
            }

            // A cp missing from settingOrder gets -1 here. The backward loop then does not run,
            // and the leading count is returned.
            setting_i = settingOrder.indexOf(pushCpId);
            VideoWidgetLog.logDebug("VideoMixDataManager", "findIndexInOrder settingIndex = " + setting_i);
            if (setting_i == 0) {
                return index;
            } else {
                boolean isInclude = false;
                // Example: order [8, 3, 7], setting [3, 5, 7] and push 5. The nearest earlier set
                // cp that is present is 3, at position 1, so 2 is returned and the order becomes
                // [8, 3, 5, 7].
                for(int i = setting_i - 1; i >= 0; --i) {
                    int cp = settingOrder.get(i);
                    if (nowCpOrderTmp.contains(cp)) {
                        isInclude = true;
                        setting_index = nowCpOrderTmp.indexOf(cp) + 1;
                        break;
                    }
                }

                if (isInclude) {
                    index = setting_index;
                }

                return index;
            }
        } else {
            return 0;
        }
    }

}
