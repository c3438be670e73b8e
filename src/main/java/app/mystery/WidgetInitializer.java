/*
 * Rebuilds the widgets' in-memory card state from the content provider on a background thread.
 * restartTask starts an InitTask, which holds the initializer weakly and calls initAllDataFromDb.
 * That method first prunes the detail and show tables of rows for apps that no longer qualify. It
 * then reads the sort, show and detail tables and hands the ordered ids, the cards for each id and
 * each widget's selection to VideoMixDataManager. When no ordered ids survive, it clears the
 * manager's order and detail and refreshes every widget instead; clearData separately wipes all
 * three tables.
 */
package app.mystery;

import app.common.WidgetPrefs;
import app.common.VideoWidgetLog;
import app.common.WidgetUtil;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import app.videowidget.WidgetUris;
import app.widget.VideoMixDataManager;
import app.widget.VideoWidgetUpdater;

import com.vivo.unifyconfig.UnifyConfig;
import com.vivo.videowidgetmix.VideoMixApplication;
import com.vivo.videowidgetmix.data.AppBean;
import com.vivo.videowidgetmix.data.CardItemBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WidgetInitializer {

    /**
     * Captured once at construction from the context; initAllDataFromDb returns early if it is
     * null.
     */
    private final ContentResolver resolver;
    private final Context context;

    /**
     * The task most recently started by restartTask, kept only so a still-running run can be
     * cancelled before another starts.
     */
    private InitTask task;

    public WidgetInitializer(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Static and holding only a weak reference, so queued background work does not keep the
     * initializer alive; if it has been collected before the task runs, nothing happens.
     */
    private static final class InitTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<WidgetInitializer> outerRef;

        public InitTask(WidgetInitializer outer) {
            outerRef = new WeakReference<>(outer);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (outerRef == null) return null;
            WidgetInitializer initializer = outerRef.get();
            if (initializer == null) return null;
            initializer.initAllDataFromDb();
            return null;
        }
    }

    /**
     * Joins ids with commas for an SQL IN list, e.g. [3, 7, 12] gives "3,7,12" and an empty list
     * gives "". Returns null only for a null list or if building the string throws.
     */
    private String joinIds(List<Integer> cpIdList) {
        String result = null;
        if (cpIdList == null) {
            return null;
        }
        try {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < cpIdList.size(); i++) {
                buffer.append(cpIdList.get(i));
                if (i < cpIdList.size() - 1) {
                    buffer.append(",");
                }
            }
            result = buffer.toString();
            VideoWidgetLog.logDebug("InitAllDetailTask",
                    "argsArrayToString result  = " + result);
        } catch (Exception e) {
            VideoWidgetLog.logError("InitAllDetailTask", "argsArrayToString exception = " + e.getMessage());
        }
        return result;
    }

    /**
     * 从数据库中初始化组件。
     */
    private void initAllDataFromDb() {

        // Runs on the AsyncTask worker thread, and every query and delete below is synchronous:
        // the tables are pruned first, then read, then the result is published to the data
        // manager.
        if (resolver == null) return;
        if (context == null) return;

        VideoWidgetLog.logDebug("InitAllDetailTask", "initAllDataFromDb: ");

        //1. 删除没安装的app的cp数据
        List<Integer> cpIdList = new ArrayList<>();
        List<String> padPkgList = new ArrayList<>();
        UnifyConfig unifyConfig = VideoMixApplication.getUnifyConfig();
        // If the config yields no apps, it is initialised once and read again; the mystery list
        // below uses the same retry.
        List<AppBean> appBeans = unifyConfig.getCheckInstallPathWaySupportAppBeans();
        if (null == appBeans || appBeans.size() == 0) {
            unifyConfig.initUnifyConfig();
            appBeans = unifyConfig.getCheckInstallPathWaySupportAppBeans();
        }
        ArrayList<AppBean> allAppBeanList = unifyConfig.getAllAppBeans();
        VideoWidgetLog.logDebug("InitAllDetailTask",
                "initAllDataFromDb: getAppBeans = " + appBeans + ";allAppBeanList = " + allAppBeanList);
        // The full app list goes to the data manager before any pruning, so it still includes apps
        // that fail the checks below.
        VideoMixDataManager.getInstance(context).updateAppBeanList(allAppBeanList);
        if (!appBeans.isEmpty()) {
            for (AppBean appBean : appBeans) {
                cpIdList.add(appBean.getCpId());
                padPkgList.add(appBean.getPadPkgName());
            }
        }
        // cpIdList and padPkgList are filled in step, so index i pairs an app's cp id with its
        // package. Ids of apps whose package fails the metadata check are collected here, and
        // removeAll then drops every occurrence of each collected id.
        List<Integer> removeId = new ArrayList<>();
        for (int i = 0; i < padPkgList.size(); i++) {
            if (!WidgetUtil.isAppMetaDataSupport(context, padPkgList.get(i))) {
                removeId.add(cpIdList.get(i));
                VideoWidgetLog.logDebug("InitAllDetailTask",
                        "initAllDataFromDb: remove pkg = " + padPkgList.get(i));
            }
        }
        cpIdList.removeAll(removeId);
        // Detail rows with item_type 0 are deleted regardless of cp, before the cp filtering.
        resolver.delete(WidgetUris.DETAIL_URI, "item_type = ?", new String[]{String.valueOf(0)});

        // 盲盒卡片使用的cp_id为10000
        boolean isBoxValid = WidgetPrefs.isVideoBlindBoxSupported(context)
                && WidgetPrefs.isBoxSwitchOn(context);
        if (isBoxValid) {
            cpIdList.add(10000);
        }
        // Example: surviving ids [3, 7] with the box switch on give "3,7,10000", so detail rows
        // for any other cp_id are deleted.
        String argsStr = joinIds(cpIdList);
        if (argsStr != null) {
            String selectStr = "cp_id NOT IN (" + argsStr + ")";
            int rows = resolver.delete(WidgetUris.DETAIL_URI, selectStr, null);
            VideoWidgetLog.logDebug("InitAllDetailTask",
                    "detail delete cpid not in cplist and rows = " + rows);
        }

        // The second pass reuses the same three lists, cleared, for apps checked for blind box
        // support instead of metadata support.
        List<AppBean> mysteryList = unifyConfig.getCheckInstallMysterySupportAppBeans();
        cpIdList.clear();
        padPkgList.clear();
        removeId.clear();
        if (mysteryList == null || mysteryList.size() == 0) {
            unifyConfig.initUnifyConfig();
            mysteryList = unifyConfig.getCheckInstallMysterySupportAppBeans();
        }
        VideoWidgetLog.logDebug("InitAllDetailTask",
                "initAllDataFromDb: getMysteryAppBeans = " + mysteryList);
        if (!mysteryList.isEmpty()) {
            for (AppBean appBean : mysteryList) {
                cpIdList.add(appBean.getCpId());
                padPkgList.add(appBean.getPadPkgName());
            }
        }
        for (int i = 0; i < padPkgList.size(); i++) {
            if (!WidgetUtil.isAppSupportVideoBlindBox(context, padPkgList.get(i))) {
                removeId.add(cpIdList.get(i));
                VideoWidgetLog.logDebug("InitAllDetailTask",
                        "initAllDataFromDb: remove mystery pkg = " + padPkgList.get(i));
            }
        }
        cpIdList.removeAll(removeId);
        String mysteryArgsStr = joinIds(cpIdList);
        if (mysteryArgsStr != null) {
            // Only box cards (cp_id 10000) are touched here: their from_cp names the source app,
            // and cards from apps outside the filtered mystery list are deleted.
            String selectStr = "from_cp NOT IN (" + mysteryArgsStr + ") AND "
                    + "cp_id = ? ";
            int rows = resolver.delete(WidgetUris.DETAIL_URI, selectStr,
                    new String[]{String.valueOf(10000)});
            VideoWidgetLog.logDebug("InitAllDetailTask",
                    "detail delete mystery fromCp not in cplist and rows = " + rows);
        }

        //2. 清空展示表，跟CP列表不一致的数据
        resolver.delete(WidgetUris.SHOW_URI, "item_type = ?", new String[]{String.valueOf(0)});
        // The show table is filtered with argsStr from the first pass, so it keeps the box id when
        // that was valid; the mystery source filter is not applied to it.
        resolver.delete(WidgetUris.SHOW_URI, String.format("cp_id NOT IN (%s)", argsStr), null);

        //3.2 获得存在的cpid
        List<Integer> existCpId = new ArrayList<>();
        // 查是否存在卡片
        Cursor cursorIsExist = null;
        try {
            // Collects the distinct cp ids still present in detail after pruning; a failed query
            // is only logged and leaves the list empty or partial.
            cursorIsExist = resolver.query(WidgetUris.DETAIL_URI, new String[]{
                    "cp_id"
            }, null, null, null);
            if (cursorIsExist != null && cursorIsExist.moveToFirst()) {
                do {
                    int cpIdColumnIndex = cursorIsExist.getColumnIndex("cp_id");
                    int cpId = cursorIsExist.getInt(cpIdColumnIndex);
                    if (!existCpId.contains(cpId)) {
                        existCpId.add(cpId);
                    }
                } while (cursorIsExist.moveToNext());
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("InitAllDetailTask", "initAllDataFromDb: query exist id exception.");
        } finally {
            if (cursorIsExist != null) {
                cursorIsExist.close();
            }
        }
        VideoWidgetLog.logDebug("InitAllDetailTask", "detail exist cpid = " + existCpId);

        //3.3 获得有序的cpId list
        Cursor sortCursor = null;
        ArrayList<Integer> sortList = new ArrayList<>();
        try {
            // Ordered by the sort column, this gives display order, and duplicates are kept. On an
            // exception the list is cleared so the empty check below takes over.
            sortCursor = resolver.query(WidgetUris.SORT_URI, new String[]{"cp_id"}, null, null, "sort");
            if (sortCursor != null && sortCursor.moveToFirst()) {
                do {
                    int cpIdIndex = sortCursor.getColumnIndex("cp_id");
                    int cpId = sortCursor.getInt(cpIdIndex);
                    sortList.add(cpId);
                } while (sortCursor.moveToNext());
            }
        } catch (Exception e) {
            sortList.clear();
            VideoWidgetLog.logError("InitAllDetailTask", "initAllDataFromDb sort exception e = " + e.getMessage());
        } finally {
            if (sortCursor != null) {
                sortCursor.close();
            }
        }

        // With no order at all, the manager's order and detail are cleared and all widgets
        // refreshed, and nothing is published.
        if (sortList.size() == 0) {
            VideoMixDataManager.getInstance(context).clearOrderAndDetail();
            VideoWidgetUpdater.getInstance(context).refreshAll();
            return;
        }

        //3.5 让有异常卡片（在sort表中有，但是在detail表中没有）的正常cp排序，空出有异常的位置
        sortList.retainAll(existCpId);
        VideoWidgetLog.logDebug("InitAllDetailTask", "initAllDataFromDb sortList = " + sortList.toString());

        //4. 读取展示表中每个widget的cp和类型
        Cursor showCursor = null;
        // Maps widget id to [cpId, itemType]; a later show row for the same widget replaces an
        // earlier one.
        HashMap<Integer, List<Integer>> widgetCpIdMap = new HashMap<>();
        try {
            showCursor = resolver.query(WidgetUris.SHOW_URI, null, null, null, null);
            if (showCursor != null && showCursor.moveToFirst()) {
                do {
                    int widgetIdIndex = showCursor.getColumnIndex("widget_id");
                    int widgetId = showCursor.getInt(widgetIdIndex);
                    int cpIdIndex = showCursor.getColumnIndex("cp_id");
                    int cpId = showCursor.getInt(cpIdIndex);
                    int itemTypeIndex = showCursor.getColumnIndex("item_type");
                    int itemType = showCursor.getInt(itemTypeIndex);
                    List<Integer> valueList = new ArrayList<>();
                    valueList.add(cpId);
                    valueList.add(itemType);
                    widgetCpIdMap.put(widgetId, valueList);
                } while (showCursor.moveToNext());
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("InitAllDetailTask", "initAllDataFromDb show exception e = " + e.getMessage());
        } finally {
            if (showCursor != null) {
                showCursor.close();
            }
        }

        // 有顺序的正常cp列表判断
        Cursor detailCursor = null;
        // Maps cp id to its cards ordered by item_type; an id with no detail rows gets no entry.
        HashMap<Integer, List<CardItemBean>> map = new HashMap<>();
        for (int cpId : sortList) {
            //5. 遍历每一个cpid
            List<CardItemBean> itemList = new ArrayList<>();
            try {
                String search = String.valueOf(cpId);
                // 查数据库
                detailCursor = resolver.query(WidgetUris.DETAIL_URI, null, "cp_id = ?",
                        new String[]{search}, "item_type");
                // 如果有数据
                if (detailCursor != null && detailCursor.moveToFirst()) {
                    // 逐条保存
                    do {
                        CardItemBean cardItemBean = new CardItemBean();
                        cardItemBean.setCpId(detailCursor.getInt(detailCursor
                                .getColumnIndex("cp_id")));
                        cardItemBean.setItemType(detailCursor.getInt(detailCursor
                                .getColumnIndex("item_type")));
                        cardItemBean.setVideoUrl(detailCursor.getString(detailCursor
                                .getColumnIndex("video_url")));
                        cardItemBean.setVideoWebUrl(detailCursor.getString(detailCursor
                                .getColumnIndex("video_web_url")));
                        cardItemBean.setIconUrl(detailCursor.getString(detailCursor
                                .getColumnIndex("icon_url")));
                        cardItemBean.setCoverUrl(detailCursor.getString(detailCursor
                                .getColumnIndex("cover_url")));
                        cardItemBean.setVideoTitle(detailCursor.getString(detailCursor
                                .getColumnIndex("video_title")));
                        cardItemBean.setVideoSubTitle(detailCursor.getString(detailCursor
                                .getColumnIndex("video_sub_title")));
                        cardItemBean.setJumpParam(detailCursor.getString(detailCursor
                                .getColumnIndex("jump_param")));
                        cardItemBean.setJumpListParam(detailCursor.getString(detailCursor
                                .getColumnIndex("jump_list_param")));
                        cardItemBean.setExpireTime(detailCursor.getInt(detailCursor
                                .getColumnIndex("expire_time")));
                        cardItemBean.setDisappearTime(detailCursor.getInt(detailCursor
                                .getColumnIndex("disappear_time")));
                        cardItemBean.setUpdateTime(detailCursor.getLong(detailCursor
                                .getColumnIndex("update_time")));
                        // The from_cp column is what ends up stored as the card's priority.
                        cardItemBean.setPriority(detailCursor.getInt(detailCursor
                                .getColumnIndex("from_cp")));
                        itemList.add(cardItemBean);
                    } while (detailCursor.moveToNext());
                }
                if (itemList.size() != 0) {
                    map.put(cpId, itemList);
                    VideoWidgetLog.logDebug("InitAllDetailTask", "initAllDataFromDb detailList = " + itemList.toString() + " id = " + cpId);
                }
                // Publishing happens inside the loop at the last id of sortList, so map already
                // holds every earlier id. The manager receives cards, order and widget selections,
                // then builds the views, and the method returns.
                if (cpId == sortList.get(sortList.size() - 1)) {
                    //6. 一个detail循环完就刷新组件
                    VideoMixDataManager.getInstance(context).replaceCpDetail(map);
                    VideoMixDataManager.getInstance(context).updateCpOrder(sortList);
                    VideoMixDataManager.getInstance(context).updateCurrentShow(widgetCpIdMap);
                    VideoMixDataManager.getInstance(context).initWidgetViewFromDb(sortList, map, widgetCpIdMap);
                    return;
                }
            } catch (Exception e) {
                // A failure for one id is logged and the loop moves on; if it happens on the last
                // id, the publish step is skipped.
                VideoWidgetLog.logError("InitAllDetailTask", "initAllDataFromDb detail exception e = " + e.getMessage());
            } finally {
                // The shared cursor is closed after each id, including the iteration that returns.
                if (detailCursor != null) {
                    detailCursor.close();
                }
            }
        }
        // Reached only when sortList became empty after retainAll or the iteration for its last id
        // threw before publishing.
        VideoMixDataManager.getInstance(context).clearOrderAndDetail();
        VideoWidgetUpdater.getInstance(context).refreshAll();
    }

    /**
     * Deletes the persisted order, cards and shown positions.
     */
    public void clearData() {
        // Uses a fresh resolver from the context and deletes sort, then detail, then show.
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(WidgetUris.SORT_URI, null, null);
        resolver.delete(WidgetUris.DETAIL_URI, null, null);
        resolver.delete(WidgetUris.SHOW_URI, null, null);
    }

    public void restartTask() {
        // Only a running task is cancelled, with interruption; a finished one is simply replaced,
        // and a new task is started in every case.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            task = null;
        }
        task = new InitTask(this);
        task.execute();
    }
}
