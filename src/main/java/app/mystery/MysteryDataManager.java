/*
 * Loads, stores and marks as shown a pool of mystery video cards held behind a content provider,
 * doing each request on an AsyncTask. Each public run method cancels a running task, saves its
 * inputs in fields, then starts a DataTask. That task's worker reads those fields and dispatches
 * by task type to insert, random selection, or an existence check. Results reach the caller only
 * through MysteryCallback, called on the worker thread. Inserts add rows as unshown and trim
 * per-source overflow; selection prefers unshown rows and flags the ones it returns as shown.
 */
package app.mystery;

import app.common.VideoWidgetLog;
import app.common.WidgetUtil;
import app.videowidget.WidgetUris;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.vivo.unifyconfig.UnifyConfig;
import com.vivo.videowidgetmix.VideoMixApplication;
import com.vivo.videowidgetmix.data.AppBean;
import com.vivo.videowidgetmix.data.CardItemBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MysteryDataManager {
    /**
     * Task type codes passed to DataTask.execute and switched on in doInBackground; no code 3 is
     * defined, and any value other than these three reaches the throwing default branch.
     */
    private static final int TASK_TYPE_INSERT_MYSTERY = 1;
    private static final int TASK_TYPE_QUERY = 2;
    private static final int TASK_TYPE_QUERY_DETAIL_FROM_CP = 4;

    /**
     * The most recently started task, kept so the next request can cancel it if it is still
     * running.
     */
    private DataTask task;
    private Context context;
    private ContentResolver resolver;
    private MysteryCallback callback;

    /**
     * Inputs handed from the run methods to the worker: each run method writes its own field
     * before executing, and the worker reads it when it runs, so a task sees whatever value is
     * current at that moment.
     */
    private int cpId;
    private boolean fallbackToShowed;
    private List<Integer> cpIds;
    private List<CardItemBean> mysteryList;

    /**
     * Receives results on the DataTask background thread, not the main thread; either method may
     * throw RemoteException, which the callers catch and log.
     */
    public interface MysteryCallback {
        void onMysteryLoaded(List<CardItemBean> list) throws RemoteException;

        void onContainsResult(boolean contains) throws RemoteException;
    }

    /**
     * Keeps the application context, so the manager holds no reference to a shorter-lived context
     * such as an activity; the resolver is taken from it once.
     */
    public MysteryDataManager(Context context) {
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }

        this.resolver = this.context.getContentResolver();
    }

    public void setCallback(MysteryCallback callback) {
        this.callback = callback;
    }

    /**
     * Checks whether any detail row has from_cp equal to cpId and cp_id equal to the fixed
     * constant; the answer arrives through onContainsResult.
     */
    public void runQueryDetailFromCp(int cpId) {
        // Only a task in RUNNING state is cancelled; cancel(true) may interrupt its worker, while
        // a task still pending is left to run.
        if (this.task != null && this.task.getStatus() == AsyncTask.Status.RUNNING) {
            VideoWidgetLog.logDebug("MysteryDataTask", "runQueryDetailFromCpTask is running");
            this.task.cancel(true);
            this.task = null;
        }

        this.cpId = cpId;
        this.task = new DataTask(this);
        this.task.execute(TASK_TYPE_QUERY_DETAIL_FROM_CP);
    }

    /**
     * Picks up to four random cards whose source is in cpIds and supported on this device; with
     * fallbackToShowed set, already-shown cards are used when no unshown card is found.
     */
    public void runQueryMystery(List<Integer> cpIds, boolean fallbackToShowed) {
        if (this.task != null && this.task.getStatus() == AsyncTask.Status.RUNNING) {
            VideoWidgetLog.logDebug("MysteryDataTask", "runQueryMysteryTask is running");
            this.task.cancel(true);
            this.task = null;
        }

        this.cpIds = cpIds;
        this.fallbackToShowed = fallbackToShowed;

        this.task = new DataTask(this);
        this.task.execute(TASK_TYPE_QUERY);
    }

    /**
     * Stores the list for the worker, which adds each card as an unshown row and then trims
     * overflow; a null list makes the worker do nothing.
     */
    public void runInsertMystery(List<CardItemBean> list) {
        if (this.task != null && this.task.getStatus() == AsyncTask.Status.RUNNING) {
            VideoWidgetLog.logDebug("MysteryDataTask", "runInsertMysteryTask is running");
            this.task.cancel(true);
            this.task = null;
        }

        this.mysteryList = list;

        this.task = new DataTask(this);
        this.task.execute(TASK_TYPE_INSERT_MYSTERY);
    }

    /**
     * Counts the matching rows by walking the cursor, and any count above zero means true: 3 rows
     * give true, while an empty or null cursor gives false. Exceptions, including a
     * RemoteException from the callback, are logged, and the cursor is closed in every case.
     */
    private void isContainsMysteryData() {
        Cursor cursor = null;

        try {
            cursor = this.resolver.query(WidgetUris.DETAIL_URI, null, "from_cp = ? AND cp_id = ? ", new String[]{String.valueOf(this.cpId), String.valueOf(10000)}, null);
            boolean isContains = false;
            int size = 0;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ++size;
                } while(cursor.moveToNext());
            }

            if (size > 0) {
                isContains = true;
            }

            VideoWidgetLog.logDebug("MysteryDataTask", "isContainsMysteryData: " + isContains);
            if (this.callback != null) {
                this.callback.onContainsResult(isContains);
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("MysteryDataTask", "runQueryDetailFromCp exception e = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

    }

    /**
     * Makes at most two passes. The first is over unshown rows, which queryMystery also marks
     * shown. The second is over shown rows, and runs only if the first yields nothing and fallback
     * is on. The callback gets whatever list the last pass returned, possibly empty.
     */
    private void queryExtractMystery() {
        ArrayList<CardItemBean> selectedList = this.queryMystery(false);
        if (selectedList.size() == 0 && this.fallbackToShowed) {
            selectedList = this.queryMystery(true);
        }

        try {
            if (this.callback != null) {
                this.callback.onMysteryLoaded(selectedList);
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("MysteryDataTask", "queryExtractMystery exception e = " + e.getMessage());
        }
    }

    /**
     * Builds the allowed source ids from the configured app beans and drops those whose pad
     * package fails WidgetUtil.isAppSupportVideoBlindBox. It then intersects them into this.cpIds
     * in place, so the list passed to runQueryMystery is itself narrowed. Example: config lists
     * sources 1, 2, 3, the package for 2 is unsupported, and the caller passed [2, 3, 5], so
     * this.cpIds becomes [3].
     */
    private ArrayList<CardItemBean> queryMystery(boolean showed) {
        ArrayList<CardItemBean> list = new ArrayList();
        List<Integer> cpIds = new ArrayList();
        List<String> pkgNames = new ArrayList();
        List<Integer> removeList = new ArrayList();
        UnifyConfig unifyConfig = VideoMixApplication.getUnifyConfig();
        List<AppBean> appBeans = unifyConfig.getCheckInstallMysterySupportAppBeans();
        // An empty or missing bean list triggers one reinitialisation of the config and a second
        // read.
        if (appBeans == null || appBeans.size() == 0) {
            unifyConfig.initUnifyConfig();
            appBeans = unifyConfig.getCheckInstallMysterySupportAppBeans();
        }

        VideoWidgetLog.logDebug("MysteryDataTask", "queryMystery: getMysteryAppBeans = " + appBeans);
        if (!appBeans.isEmpty()) {
            Iterator iterator = appBeans.iterator();

            while(iterator.hasNext()) {
                AppBean appBean = (AppBean)iterator.next();
                cpIds.add(appBean.getCpId());
                pkgNames.add(appBean.getPadPkgName());
            }
        }

        // cpIds and pkgNames were filled in the same order, so index i pairs a package with its
        // source id.
        for(int i = 0; i < pkgNames.size(); ++i) {
            if (!WidgetUtil.isAppSupportVideoBlindBox(this.context, (String)pkgNames.get(i))) {
                removeList.add(cpIds.get(i));
                VideoWidgetLog.logDebug("MysteryDataTask", "queryMystery: remove mystery pkg = " + (String)pkgNames.get(i));
            }
        }

        cpIds.removeAll(removeList);
        this.cpIds.retainAll(cpIds);
        Cursor cursor = null;
        String mysterySelection = this.argsToString(this.cpIds);

        try {
            // The sort-order string carries the limit, so SQLite returns at most four rows in
            // random order; is_showed selects unshown (0) or shown (1) rows.
            cursor = this.resolver.query(WidgetUris.MYSTERY_URI, (String[])null, String.format("from_cp IN (%s)", mysterySelection) + " AND is_showed = ?", new String[]{showed ? "1" : "0"}, "RANDOM() LIMIT 4");
            // itemType numbers the cards by cursor position, 1 for the first row up to 4 for the
            // last.
            int itemType = 1;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CardItemBean cardItemBean = new CardItemBean();
                    cardItemBean.setCpId(cursor.getInt(cursor.getColumnIndex("cp_id")));
                    cardItemBean.setItemType(itemType);
                    cardItemBean.setVideoUrl(cursor.getString(cursor.getColumnIndex("video_url")));
                    cardItemBean.setVideoWebUrl(cursor.getString(cursor.getColumnIndex("video_web_url")));
                    cardItemBean.setIconUrl(cursor.getString(cursor.getColumnIndex("icon_url")));
                    cardItemBean.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
                    cardItemBean.setVideoTitle(cursor.getString(cursor.getColumnIndex("video_title")));
                    cardItemBean.setVideoSubTitle(cursor.getString(cursor.getColumnIndex("video_sub_title")));
                    cardItemBean.setJumpParam(cursor.getString(cursor.getColumnIndex("jump_param")));
                    cardItemBean.setJumpListParam(cursor.getString(cursor.getColumnIndex("jump_list_param")));
                    cardItemBean.setExpireTime(cursor.getInt(cursor.getColumnIndex("expire_time")));
                    cardItemBean.setDisappearTime(cursor.getInt(cursor.getColumnIndex("disappear_time")));
                    cardItemBean.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_time")));
                    // The from_cp column is carried in the bean's priority field;
                    // updateMysteryShowed and insertMysteryRows read it back from there.
                    cardItemBean.setPriority(cursor.getInt(cursor.getColumnIndex("from_cp")));
                    list.add(cardItemBean);
                    ++itemType;
                } while(cursor.moveToNext());
            }

            VideoWidgetLog.logDebug("MysteryDataTask", "queryMysteryData: " + list.toString());
            // Only a pass over unshown rows marks its results shown, so the fallback pass over
            // shown rows leaves the table unchanged.
            if (list.size() != 0 && !showed) {
                this.updateMysteryShowed(list);
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("MysteryDataTask", "queryMystery exception e = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return list;
    }

    /**
     * Every inserted row gets the fixed cp_id constant and is_showed 0, with the bean's priority
     * as from_cp, so new cards are eligible for the next unshown selection. Trimming runs once,
     * after all inserts.
     */
    private void insertMysteryRows() {
        if (this.mysteryList == null) {
            return;
        }

        VideoWidgetLog.logDebug("MysteryDataTask", "insertMystery " + this.mysteryList.toString());
        Iterator iterator = this.mysteryList.iterator();

        while(iterator.hasNext()) {
            CardItemBean video = (CardItemBean)iterator.next();
            ContentValues values = new ContentValues();
            values.put("cp_id", 10000);
            values.put("is_showed", 0);
            values.put("video_url", video.getVideoUrl());
            values.put("video_web_url", video.getVideoWebUrl());
            values.put("icon_url", video.getIconUrl());
            values.put("cover_url", video.getCoverUrl());
            values.put("video_title", video.getVideoTitle());
            values.put("video_sub_title", video.getVideoSubTitle());
            values.put("jump_param", video.getJumpParam());
            values.put("jump_list_param", video.getJumpListParam());
            values.put("expire_time", video.getExpireTime());
            values.put("disappear_time", video.getDisappearTime());
            values.put("update_time", video.getUpdateTime());
            values.put("from_cp", video.getPriority());
            this.resolver.insert(WidgetUris.MYSTERY_URI, values);
        }

        this.purgeOverLimit();
    }

    // Keeps at most 25 rows per cp, unshown ones first, and deletes the rest.
    private void purgeOverLimit() {
        // Only the two from_cp values listed below are trimmed; rows from other sources are never
        // deleted here.
        List<Integer> ids = new ArrayList();
        List<String> cpIds = new ArrayList();
        cpIds.add(String.valueOf(10002));
        cpIds.add(String.valueOf(10004));

        for(int i = 0; i < cpIds.size(); ++i) {
            ids.clear();
            Cursor cursor = null;

            try {
                // Sorting by is_showed ascending puts unshown rows (0) before shown ones, so the
                // 25 ids kept favour unshown cards. Example: with 20 unshown and 10 shown rows,
                // all 20 unshown and 5 shown ids are kept and the other 5 shown rows are deleted.
                cursor = this.resolver.query(WidgetUris.MYSTERY_URI, new String[]{"_id"}, "from_cp = ?", new String[]{(String)cpIds.get(i)}, "is_showed ASC LIMIT 25");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while(cursor.moveToNext());

                    // Fewer than 25 ids means the source is within the limit, so nothing is
                    // deleted.
                    if (ids.size() >= 25) {
                        String idRange = this.argsToString(ids);
                        this.resolver.delete(WidgetUris.MYSTERY_URI, String.format("_id NOT IN (%s)", idRange) + " AND from_cp = ?", new String[]{(String)cpIds.get(i)});
                    }
                }
            } catch (Exception e) {
                VideoWidgetLog.logError("MysteryDataTask", "deleteOverLimitMystery exception e = " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }

    }

    /**
     * Rows are matched by from_cp and video_title, not by _id, so every row sharing both values is
     * flagged shown and stamped with the current time.
     */
    private void updateMysteryShowed(List<CardItemBean> list) {
        try {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                CardItemBean bean = (CardItemBean)iterator.next();
                ContentValues values = new ContentValues();
                values.put("is_showed", 1);
                values.put("update_time", System.currentTimeMillis());
                this.resolver.update(WidgetUris.MYSTERY_URI, values, "from_cp=? and video_title=?", new String[]{String.valueOf(bean.getPriority()), String.valueOf(bean.getVideoTitle())});
            }

            VideoWidgetLog.logDebug("MysteryDataTask", "updateMysteryShowed");
        } catch (Exception e) {
            VideoWidgetLog.logError("MysteryDataTask", "updateMysteryShowed exception e = " + e.getMessage());
        }

    }

    /**
     * Joins the integers with commas for use inside an SQL IN (...) list, so [3, 5, 7] gives
     * "3,5,7"; a null list gives null.
     */
    private String argsToString(List<Integer> argsArray) {
        String idRange = null;
        if (argsArray == null) {
            return idRange;
        } else {
            try {
                StringBuilder sb = new StringBuilder();

                for(int i = 0; i < argsArray.size(); ++i) {
                    sb.append(argsArray.get(i));
                    if (i < argsArray.size() - 1) {
                        sb.append(",");
                    }
                }

                idRange = sb.toString();
                VideoWidgetLog.logDebug("MysteryDataTask", "argsArrayToString result  = " + idRange);
            } catch (Exception e) {
                VideoWidgetLog.logError("MysteryDataTask", "argsArrayToString exception = " + e.getMessage());
            }

            return idRange;
        }
    }

    /**
     * Holds its manager only weakly, so a pending task does not keep the manager alive; if the
     * manager has been collected, the task does nothing.
     */
    private static final class DataTask extends AsyncTask<Object, Void, Void> {
        private WeakReference<MysteryDataManager> ownerRef;

        public DataTask(MysteryDataManager owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        protected Void doInBackground(Object... params) {
            if (this.ownerRef == null) {
                return null;
            } else {
                MysteryDataManager owner = this.ownerRef.get();
                if (owner == null) {
                    return null;
                } else {
                    // The single parameter is the task type code; each execute call in this class
                    // passes exactly one Integer.
                    int taskType = (Integer)params[0];
                    VideoWidgetLog.logDebug("MysteryDataTask", "DataTask.taskType:" + taskType);
                    switch(taskType) {
                        case TASK_TYPE_INSERT_MYSTERY:
                            owner.insertMysteryRows();
                            break;
                        case TASK_TYPE_QUERY:
                            owner.queryExtractMystery();
                            break;
                        // Code 3 shares the default branch and throws; the last case needs no
                        // break because it is the final branch.
                        case 3:
                        default:
                            throw new IllegalStateException("Unexpected value: " + taskType);
                        case TASK_TYPE_QUERY_DETAIL_FROM_CP:
                            owner.isContainsMysteryData();
                    }

                    return null;
                }
            }
        }
    }
}
