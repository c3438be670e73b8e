/*
 * Keeps a content-provider table of per-app rows (cp id, sort, package name, icon URL, authorized
 * and login flags) in step with a given app list, and reads or updates those rows off the main
 * thread. Each public entry point starts an OtherAppTask with an integer task type and an
 * argument, and doInBackground switches on that type to one private method. AsyncTask.execute runs
 * these tasks one after another in call order. A full read or a replace hands its list to the
 * single DataListener on the background thread. Only the load task is stored, so only a running
 * load can be cancelled.
 */
package app.mystery;

import app.common.VideoWidgetLog;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.vivo.videowidgetmix.VideoWidgetModel;
import com.vivo.videowidgetmix.data.AppBean;
import com.vivo.videowidgetmix.data.OtherAppItemBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OtherAppStore {
    private static final Uri detailUri = Uri.parse("content://com.vivo.videowidgetmix.provider/detail");
    private static final Uri sortUri = Uri.parse("content://com.vivo.videowidgetmix.provider/sort");
    /**
     * Table of per-app rows keyed by cp_id; every query, delete, insert and update in this class
     * targets this URI.
     */
    private static final Uri otherAppUri = Uri.parse("content://com.vivo.videowidgetmix.provider/ohter_app");


    /**
     * Always an application context, so the store never holds on to an Activity however long it
     * lives.
     */
    private final Context context;
    private final ContentResolver resolver;


    /**
     * Holds only the latest load task; sync and update tasks are never stored here, so cancelTask
     * cannot stop them.
     */
    private OtherAppTask task;
    /**
     * Single receiver set by setListener; while it is null, read and replace results are dropped.
     */
    private DataListener listener;

    public OtherAppStore(Context context) {
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        this.resolver = this.context.getContentResolver();
    }

    /**
     * Maps a bean to the same column names the query loops read back; app_name is not written
     * here, so rows inserted through it carry no app name from this class.
     */
    private ContentValues toContentValues(OtherAppItemBean itemBean) {
        ContentValues values = new ContentValues();
        values.put("cp_id", itemBean.getCpId());
        values.put("sort", itemBean.getSort());
        values.put("package_name", itemBean.getPkgName());
        values.put("icon_url", itemBean.getIconUrl());
        values.put("is_authorized", itemBean.isAuthorize());
        values.put("is_login", itemBean.isLogin());

        return values;
    }

    /**
     * Rebuilds the table from appListBean: it reads the stored rows, then makes one bean per input
     * app in input order, taking the cp id and name from the app, the icon URL from the model, and
     * sort and both flags from the stored row with the same cp id. Example: stored cp 5 (sort 2,
     * authorized) and cp 7 (sort 1), input [cp 7, cp 9] gives cp 7 with sort 1, cp 9 with bean
     * defaults, and cp 5 is dropped.
     */
    private void replaceOtherApps(List<AppBean> appListBean) {
        if (context == null) {
            return;
        }
        Cursor cursor = null;
        try {
            List<OtherAppItemBean> otherAppSettingData = new ArrayList<>();
            cursor = resolver.query(otherAppUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Flags are stored as integers, and only the value 1 reads as true.
                    OtherAppItemBean otherAppItemBean = new OtherAppItemBean(cursor.getInt(cursor.getColumnIndex("cp_id")),
                            cursor.getString(cursor.getColumnIndex("package_name")),
                            cursor.getString(cursor.getColumnIndex("app_name")),
                            cursor.getString(cursor.getColumnIndex("icon_url")),
                            cursor.getInt(cursor.getColumnIndex("sort")),
                            cursor.getInt(cursor.getColumnIndex("is_authorized")) == 1,
                            cursor.getInt(cursor.getColumnIndex("is_login")) == 1);
                    otherAppSettingData.add(otherAppItemBean);
                } while (cursor.moveToNext());
            }

            // Output follows the order of appListBean, not the stored sort values.
            List<OtherAppItemBean> updateOtherAppList = new ArrayList<OtherAppItemBean>();
            for (AppBean appBean : appListBean) {
                OtherAppItemBean otherAppItemBean = new OtherAppItemBean();
                otherAppItemBean.setCpId(appBean.getCpId());
                otherAppItemBean.setPkgName(appBean.getAppName());
                // the icon url array is parallel to the sorted cp id array
                final int i = Arrays.binarySearch(VideoWidgetModel.getInstance(context).getItemIds(), appBean.getCpId());

                // Arrays.binarySearch needs getItemIds() sorted ascending; the index it finds then
                // picks the icon URL at the same position.
                otherAppItemBean.setIconUrl(VideoWidgetModel.getInstance(context).getIconUrls()[i]);
                // Linear match on cp id; the first stored row that matches wins, and with no match
                // sort and flags keep the no-arg constructor's defaults.
                for (OtherAppItemBean otherAppItemData : otherAppSettingData) {
                    if (appBean.getCpId() == otherAppItemData.getCpId()) {
                        otherAppItemBean.setSort(otherAppItemData.getSort());
                        otherAppItemBean.setAuthorize(otherAppItemData.isAuthorize());
                        otherAppItemBean.setLogin(otherAppItemData.isLogin());
                        break;
                    }
                }
                updateOtherAppList.add(otherAppItemBean);
            }

            VideoWidgetLog.logDebug("DatabaseTask", "insertOrUpdateOtherAppData: otherAppItemBeanList = " + otherAppSettingData.toString());
            VideoWidgetLog.logDebug("DatabaseTask", "insertOrUpdateOtherAppData: updateOtherAppList = " + updateOtherAppList.toString());

            // Clearing every row first removes cp ids that are not in the input; the listener gets
            // the new list before any row is inserted.
            resolver.delete(otherAppUri, null, null);
            if (listener != null) {
                listener.onDataUpdated(updateOtherAppList);
            }
            for (OtherAppItemBean otherApp : updateOtherAppList) {
                Uri insert = resolver.insert(otherAppUri, toContentValues(otherApp));
                VideoWidgetLog.logDebug("DatabaseTask", "insertOrUpdateOtherAppData: insert = " + insert);
            }
        } catch (Exception ex) {
            VideoWidgetLog.logError("DatabaseTask", "insertOrUpdateOtherAppData exception e = " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads every row in the order the provider returns and passes the list to the listener, even
     * when it is empty.
     */
    private void queryOtherAppStatus() {
        if (context == null) {
            VideoWidgetLog.logDebug("DatabaseTask", "context == null");
            return;
        }
        Cursor cursor = null;
        try {
            List<OtherAppItemBean> otherAppDataList = new ArrayList<>();
            cursor = resolver.query(otherAppUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    OtherAppItemBean otherAppItemBean = new OtherAppItemBean(cursor.getInt(cursor.getColumnIndex("cp_id")),
                            cursor.getString(cursor.getColumnIndex("package_name")),
                            cursor.getString(cursor.getColumnIndex("app_name")),
                            cursor.getString(cursor.getColumnIndex("icon_url")),
                            cursor.getInt(cursor.getColumnIndex("sort")),
                            cursor.getInt(cursor.getColumnIndex("is_authorized")) == 1,
                            cursor.getInt(cursor.getColumnIndex("is_login")) == 1);
                    otherAppDataList.add(otherAppItemBean);
                } while (cursor.moveToNext());
            }
            VideoWidgetLog.logDebug("DatabaseTask", "queryOtherAppStatusData: otherAppItemBeanList = " + otherAppDataList);
            if (listener != null) {
                listener.onDataUpdated(otherAppDataList);
            }
        } catch (Exception ex) {
            VideoWidgetLog.logError("DatabaseTask", "queryOtherAppStateData exception e = " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Updates only the row whose cp_id matches; the sort column is written only when sort is at
     * least -1, so sort -2 changes just the two flags. Flags are stored as 1 or 0.
     */
    private void updateOtherAppRow(OtherAppItemBean otherAppItemBean) {
        if (context == null) {
            return;
        }
        try {
            int cpId = otherAppItemBean.getCpId();
            String selectArgs = "cp_id=?";
            int sort = otherAppItemBean.getSort();

            ContentValues values = new ContentValues();
            if (sort >= -1) {
                values.put("sort", sort);
            }
            values.put("is_authorized", otherAppItemBean.isAuthorize() ? 1 : 0);
            values.put("is_login", otherAppItemBean.isLogin() ? 1 : 0);
            resolver.update(otherAppUri, values, selectArgs, new String[]{String.valueOf(cpId)});
        } catch (Exception e) {
            VideoWidgetLog.logError("DatabaseTask", "updateOtherAppStatusTask exception e = " + e.getMessage());
        }
    }

    /**
     * Same per-row update as above for each bean, but sort is always written; because the loop
     * sits inside the try, one failing update skips the beans after it.
     */
    private void updateOtherAppRows(List<OtherAppItemBean> otherAppItemBeanList) {
        if (context == null) {
            return;
        }
        try {
            for (OtherAppItemBean otherAppItemBean : otherAppItemBeanList) {
                int cpId = otherAppItemBean.getCpId();
                String selectArgs = "cp_id=?";

                ContentValues values = new ContentValues();
                values.put("sort", otherAppItemBean.getSort());
                values.put("is_authorized", otherAppItemBean.isAuthorize() ? 1 : 0);
                values.put("is_login", otherAppItemBean.isLogin() ? 1 : 0);
                resolver.update(otherAppUri, values, selectArgs, new String[]{String.valueOf(cpId)});
            }
        } catch (Exception e) {
            VideoWidgetLog.logError("DatabaseTask", "updateOtherAppStatusTask exception e = " + e.getMessage());
        }
    }


    /**
     * Queued as task type 3; the update runs on a background thread, not before this method
     * returns.
     */
    public void updateOtherAppStatus(@NonNull OtherAppItemBean otherAppItemBean) {
        OtherAppTask otherAppTask = new OtherAppTask(this);
        otherAppTask.execute(3, otherAppItemBean);
    }

    /**
     * Queued as task type 4 with the whole list as one argument.
     */
    public void updateOtherAppStatuses(@NonNull List<OtherAppItemBean> otherAppItemBeanList) {
        OtherAppTask otherAppTask = new OtherAppTask(this);
        otherAppTask.execute(4, otherAppItemBeanList);
    }


    /**
     * Queued as task type 1, which runs the full delete and re-insert rebuild.
     */
    public void syncOtherApps(List<AppBean> appListBean) {
        OtherAppTask otherAppTask = new OtherAppTask(this);
        otherAppTask.execute(1, appListBean);
    }


    /**
     * Cancels the previous load only while it is RUNNING; a load still pending is just replaced in
     * the field and runs anyway.
     */
    public void loadOtherAppStatus() {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            task = null;
        }
        task = new OtherAppTask(this);
        task.execute(2);
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * The declared RemoteException, like any exception from a callback, is caught and logged by
     * the store method that called it.
     */
    public interface DataListener {
        void onDataUpdated(List<OtherAppItemBean> otherAppStatusList) throws RemoteException;
    }

    /**
     * Affects only a running load task held in the task field.
     */
    public void cancelTask() {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Holds the store through a WeakReference so a queued task does not keep the store alive;
     * objects[0] is the task type and objects[1] the argument.
     */
    private static final class OtherAppTask extends AsyncTask<Object, Void, Void> {
        private final WeakReference<OtherAppStore> ownerRef;

        public OtherAppTask(OtherAppStore owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        protected Void doInBackground(Object... objects) {
            if (ownerRef == null) {
                return null;
            }
            // If the store has already been collected, the task ends without touching the
            // provider.
            OtherAppStore otherAppTask = ownerRef.get();
            if (otherAppTask == null) {
                return null;
            }

            // Type 1 replaces, 2 loads, 3 updates one row, 4 updates many; any other value throws
            // IllegalStateException on the background thread.
            int taskType = (int) objects[0];
            VideoWidgetLog.logDebug("DatabaseTask", "DataTask.taskType:" + taskType);
            switch (taskType) {
                case 2:
                    otherAppTask.queryOtherAppStatus();
                    break;
                case 3:
                    OtherAppItemBean otherAppItemBean = (OtherAppItemBean) objects[1];
                    otherAppTask.updateOtherAppRow(otherAppItemBean);
                    break;
                case 4:
                    List<OtherAppItemBean> otherAppItemBeanList = (List<OtherAppItemBean>) objects[1];
                    otherAppTask.updateOtherAppRows(otherAppItemBeanList);
                    break;
                case 1:
                    otherAppTask.replaceOtherApps((List<AppBean>) objects[1]);
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + taskType);
            }


            return null;

        }
    }
}
