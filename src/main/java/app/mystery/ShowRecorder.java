/*
 * Records which item each widget is showing in a content-provider table keyed by widget_id, and
 * removes rows for widgets that are gone. recordShow packs a widget id string, cp id, item type
 * and task type into one ShowRecordTask, whose doInBackground picks the work by task type. Type 0
 * replaces the row of one widget, and type 1 deletes rows for a bracketed, comma-separated list of
 * widget ids. Starting a task cancels the previous one if it is still running.
 */
package app.mystery;

import app.common.VideoWidgetLog;
import app.videowidget.WidgetUris;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class ShowRecorder {
    private static final String TAG = "RecordCurrentShowTask";

    private final ContentResolver resolver;
    private final Context context;

    /**
     * Latest task started by recordShow; a cancelled one is dropped.
     */
    private ShowRecordTask task;

    public ShowRecorder(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * Builds one ? placeholder per id so the ids are passed as selection arguments. Example: "3,
     * 7" gives ids ["3", "7"] and the selection "widget_id IN (?,?)". A null or empty string
     * deletes nothing.
     */
    private void deleteShows(String val) {
        VideoWidgetLog.logDebug(TAG, "deleteShowValue: ");
        if (context == null || resolver == null) {
            return;
        }
        if (val != null && val.length() != 0) {
            String[] ids = val.split(",");
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                // Trimming is needed because splitting "3, 7" on the comma leaves " 7" with a
                // leading space.
                ids[i] = ids[i].trim();
                if (i > 0) {
                    placeholders.append(',');
                }
                placeholders.append('?');
            }
            int rows = resolver.delete(WidgetUris.SHOW_URI, "widget_id" + " IN (" + placeholders + ")", ids);
            VideoWidgetLog.logDebug(TAG, "deleteShowValue: rows = " + rows);
        }
    }

    /**
     * Deletes any existing row for widgetId before inserting, so the widget ends with one row
     * holding the latest cp_id and item_type. Any exception is logged and the cursor is always
     * closed.
     */
    private void replaceShow(int widgetId, int cpId, int itemType) {
        VideoWidgetLog.logDebug(TAG, "ReplaceShowValue: ");
        if (context == null || resolver == null) {
            return;
        }
        Cursor cursor = null;
        String mWidgetId = String.valueOf(widgetId);

        try {
            cursor = resolver.query(WidgetUris.SHOW_URI, new String[]{"widget_id"}, "widget_id"
                    + " = ?", new String[]{mWidgetId}, null);
            boolean execute = cursor != null && cursor.moveToFirst();
            if(execute) {
                VideoWidgetLog.logDebug(TAG, "ReplaceShowValue need delete.");
                resolver.delete(WidgetUris.SHOW_URI, "widget_id" + " = ?", new String[]{mWidgetId});
            }
            ContentValues values = new ContentValues();
            values.put("widget_id", widgetId);
            values.put("cp_id", cpId);
            values.put("item_type", itemType);
            resolver.insert(WidgetUris.SHOW_URI, values);
        } catch (Exception ex) {
            VideoWidgetLog.logError(TAG, "queryFromDb show exception e = " + ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * For task type 1 the widgetId argument carries the bracketed id list and cpId and itemType go
     * unused. A previous task is cancelled only while it is RUNNING.
     */
    public void recordShow(String widgetId, int cpId, int itemType, int taskType) {
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
            task = null;
        }
        task = new ShowRecordTask(this);
        task.execute(widgetId, cpId, itemType, taskType);
    }

    private static final class ShowRecordTask extends AsyncTask<Object, Void, Void> {
        private final WeakReference<ShowRecorder> ownerRef;

        public ShowRecordTask(ShowRecorder owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        protected Void doInBackground(Object... params) {
            if (ownerRef == null) {
                return null;
            }
            ShowRecorder showRecorder = ownerRef.get();
            if (showRecorder == null) {
                return null;
            }

            // task type 0 records the shown item, 1 deletes the rows of the given widgets
            int taskType = (int) params[3];
            // A widget id string that is not a number makes parseInt throw; the catch below logs
            // it and nothing is written.
            if (taskType == 0) {
                try {
                    String stringWidgetId = (String) params[0];
                    int cpId = (int) params[1];
                    int itemType = (int) params[2];
                    int widgetId = Integer.parseInt(stringWidgetId);
                    showRecorder.replaceShow(widgetId, cpId, itemType);
                    VideoWidgetLog.logDebug(TAG, "RECORD_SHOW: currentShowTask = " + showRecorder.hashCode() + " widgetId = " + widgetId + " cpId = " + cpId + " itemType = " + itemType + " taskType = " + taskType);
                } catch (Exception e) {
                    VideoWidgetLog.logError(TAG, "RECORD_SHOW exception: e = " + e.getMessage());
                }
            } else if (taskType == 1) {
                String deleteWidgets = (String) params[0];
                // Needs more than the two brackets, so "[]" is skipped; "[3, 7]" becomes "3, 7"
                // before it is split.
                if (deleteWidgets != null && deleteWidgets.length() > 2) {
                    // drop the enclosing brackets of the id list
                    String deleteWidgetSql = deleteWidgets.substring(1, deleteWidgets.length() - 1);
                    showRecorder.deleteShows(deleteWidgetSql);
                    VideoWidgetLog.logDebug(TAG, "DELETE_SHOW: currentShowTask = " + showRecorder.hashCode() + " deleteWidgets = " + deleteWidgetSql);
                }

            }
            return null;

        }
    }
}
