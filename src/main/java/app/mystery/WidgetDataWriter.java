/*
 * Replaces the widget's sort, detail and show tables in one background pass built from the latest
 * inputs. updateWidgetData cancels a running write, stores the inputs under the object's lock and
 * starts a WriteTask. That task's worker reads the inputs under the same lock and calls
 * rewriteWidgetData. The rewrite clears the three tables first, then writes new rows only when
 * both cpOrder and cpMysteryMap have content.
 */
package app.mystery;

import app.videowidget.WidgetUris;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.vivo.videowidgetmix.data.CardItemBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WidgetDataWriter {
    private Context context;
    private ContentResolver resolver;
    /**
     * The last started write; a running one is cancelled before a new one starts.
     */
    private WriteTask writeTask;

    /**
     * Inputs shared with the worker thread, written and read only inside synchronized (this).
     */
    private List<Integer> cpOrder;
    private HashMap<Integer, List<CardItemBean>> cpMysteryMap;
    private HashMap<Integer, List<Integer>> widgetCpMap;

    public WidgetDataWriter(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
    }

    /**
     * The last call wins: its inputs replace any earlier ones, so a task that has not started yet
     * also writes these values.
     */
    public void updateWidgetData(List<Integer> cpOrder, HashMap<Integer, List<CardItemBean>> cpMysteryMap,
        HashMap<Integer, List<Integer>> widgetCpMap) {
        if (this.writeTask != null && this.writeTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.writeTask.cancel(true);
            this.writeTask = null;
        }

        // cpOrder is copied, as the caller keeps changing its list in place; the maps are kept by
        // reference and read later on the worker thread.
        synchronized (this) {
            this.cpOrder = cpOrder == null ? null : new ArrayList<>(cpOrder);
            this.cpMysteryMap = cpMysteryMap;
            this.widgetCpMap = widgetCpMap;
        }

        this.writeTask = new WidgetDataWriter.WriteTask(this);
        this.writeTask.execute(new Void[0]);
    }

    private void rewriteWidgetData() {
        final List<Integer> cpOrder;
        final HashMap<Integer, List<CardItemBean>> cpMysteryMap;
        final HashMap<Integer, List<Integer>> widgetCpMap;
        synchronized (this) {
            cpOrder = this.cpOrder;
            cpMysteryMap = this.cpMysteryMap;
            widgetCpMap = this.widgetCpMap;
        }
        // The three deletes run before the input check, so a null or empty cpOrder or cpMysteryMap
        // leaves the tables cleared with nothing written.
        this.resolver.delete(WidgetUris.SORT_URI, null, null);
        this.resolver.delete(WidgetUris.DETAIL_URI, null, null);
        this.resolver.delete(WidgetUris.SHOW_URI, null, null);
        if (cpOrder != null && cpOrder.size() != 0) {
            if (cpMysteryMap != null && !cpMysteryMap.isEmpty()) {
                int i;
                ContentValues values;
                // The list index becomes the sort value: cpOrder [7, 3] gives rows (7, 0) and (3,
                // 1).
                for(i = 0; i < cpOrder.size(); ++i) {
                    values = new ContentValues();
                    values.put("cp_id", cpOrder.get(i));
                    values.put("sort", i);
                    this.resolver.insert(WidgetUris.SORT_URI, values);
                }

                Iterator entryIterator = cpMysteryMap.entrySet().iterator();

                Map.Entry item;
                Iterator itemIterator;
                while(entryIterator.hasNext()) {
                    item = (Map.Entry)entryIterator.next();
                    // i is reused here to hold the map key, the source id written as cp_id for
                    // each of its cards.
                    i = (Integer)item.getKey();
                    List<CardItemBean> cardItems = (List)item.getValue();
                    itemIterator = cardItems.iterator();

                    while(itemIterator.hasNext()) {
                        CardItemBean cardItem = (CardItemBean)itemIterator.next();
                        values = new ContentValues();
                        values.put("cp_id", i);
                        values.put("item_type", cardItem.getItemType());
                        values.put("video_url", cardItem.getVideoUrl());
                        values.put("video_web_url", cardItem.getVideoWebUrl());
                        values.put("icon_url", cardItem.getIconUrl());
                        values.put("cover_url", cardItem.getCoverUrl());
                        values.put("video_title", cardItem.getVideoTitle());
                        values.put("video_sub_title", cardItem.getVideoSubTitle());
                        values.put("jump_param", cardItem.getJumpParam());
                        values.put("jump_list_param", cardItem.getJumpListParam());
                        values.put("expire_time", cardItem.getExpireTime());
                        values.put("disappear_time", cardItem.getDisappearTime());
                        values.put("update_time", cardItem.getUpdateTime());
                        // from_cp comes from the bean's priority field, matching how the mystery
                        // rows carry it.
                        values.put("from_cp", cardItem.getPriority());
                        this.resolver.insert(WidgetUris.DETAIL_URI, values);
                    }
                }

                entryIterator = widgetCpMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    item = (Map.Entry)entryIterator.next();
                    int widgetId = (Integer)item.getKey();
                    List<Integer> list = (List)item.getValue();
                    // Each widget's list is read as [cpId, itemType]; lists with fewer than two
                    // entries are skipped, and entries past the second are ignored.
                    if (list != null && list.size() > 1) {
                        int cpId = list.get(0);
                        int itemType = list.get(1);
                        ContentValues value = new ContentValues();
                        value.put("widget_id", widgetId);
                        value.put("cp_id", cpId);
                        value.put("item_type", itemType);
                        this.resolver.insert(WidgetUris.SHOW_URI, value);
                    }
                }

            }
        }
    }

    /**
     * Keeps only a weak reference, so a queued write is dropped if the writer has been collected.
     */
    private static final class WriteTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<WidgetDataWriter> ownerRef;

        public WriteTask(WidgetDataWriter owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (this.ownerRef == null) {
                return null;
            } else {
                WidgetDataWriter owner = this.ownerRef.get();
                if (owner == null) {
                    return null;
                } else {
                    owner.rewriteWidgetData();
                    return null;
                }
            }
        }
    }
}
