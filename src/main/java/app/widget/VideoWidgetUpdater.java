/*
 * Pushes content to every instance of the video widget provider through RemoteViews. Each update
 * fills one Bundle with card data and app info, then for each widget id builds a RemoteViews that
 * calls a named Bundle method on the single_video_container view and hands it to AppWidgetManager.
 * pushWidgetUpdate chooses between an empty widget and a full update, refreshWidgets and
 * refreshAll aim that at all of the provider's widgets, and sendManualUpdate targets given ids.
 * After pushWidgetUpdate, each card list's size is reported per cp id to VCodeReporter.
 */
package app.widget;

import app.common.VCodeReporter;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.VideoWidgetMixProvider;
import com.vivo.videowidgetmix.data.CardItemBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoWidgetUpdater {

    /**
     * Cleared by release, so the next getInstance builds a new updater.
     */
    private static volatile VideoWidgetUpdater instance;

    private static final Object lock = new Object();

    private Context context;

    private AppWidgetManager widgetManager;

    private ComponentName providerName;

    /**
     * Receives the application context from getInstance; the widget manager and the provider
     * component are resolved once here.
     */
    private VideoWidgetUpdater(Context context) {
        this.context = context;
        widgetManager = AppWidgetManager.getInstance(context);
        providerName = new ComponentName(this.context, VideoWidgetMixProvider.class);
    }

    public static VideoWidgetUpdater getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new VideoWidgetUpdater(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * With empty inputs, every widget shows its empty state.
     */
    public void refreshAll() {
        refreshWidgets(new ArrayList<Integer>(), new HashMap<Integer, List<CardItemBean>>(), new HashMap<Integer, List<Integer>>());
    }

    /**
     * Uses one bundle for all ids, rewriting only the widget id each time, and always sets the
     * manual flag; the view's onOnlyStopRefresh method receives it. No card counts are reported
     * here.
     */
    public void sendManualUpdate(int[] widgetIds, ArrayList<Integer> cpIds, HashMap<Integer, List<CardItemBean>> details, HashMap<Integer, List<Integer>> showIndexes) {
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("update_widget_order", cpIds);
        bundle.putSerializable("update_widget_detail", details);
        bundle.putSerializable("update_widget_show",showIndexes);
        bundle.putSerializable("update_widget_app_beans", VideoMixDataManager.getInstance(context).getAppInfoMap());
        for (int id : widgetIds) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.video_widget);
            bundle.putInt("update_widget_id", id);
            bundle.putBoolean("update_widget_by_manual", true);
            rv.setBundle(R.id.single_video_container, "onOnlyStopRefresh", bundle);
            widgetManager.updateAppWidget(id, rv);
        }
    }

    /**
     * After release this object holds a null widget manager, so callers must get a fresh updater
     * from getInstance rather than reuse this reference.
     */
    public void release() {
        widgetManager = null;
        providerName = null;
        instance = null;
    }

    /**
     * Targets every widget of the provider, then reports each non-null card list's size against
     * its cp id, as pushWidgetUpdate also does.
     */
    public void refreshWidgets(ArrayList<Integer> cpIds, HashMap<Integer, List<CardItemBean>> details, HashMap<Integer, List<Integer>> showIndexes) {
        pushWidgetUpdate(cpIds, details, widgetManager.getAppWidgetIds(providerName), showIndexes, false, false);
        for (Map.Entry<Integer, List<CardItemBean>> item : details.entrySet()) {
            if (item.getValue() != null) {
                VCodeReporter.getInstance(context).reportCardCount(item.getValue().size(), item.getKey().intValue());
            }
        }
    }

    /**
     * Chooses the view method from the inputs: null or empty cpIds, null details, or empty details
     * all show the empty widget. Otherwise the order, details and show indexes go to
     * onUpdateVideoWidget. The manual and mystery-click flags and the app info are sent in every
     * case.
     */
    public void pushWidgetUpdate(ArrayList<Integer> cpIds, HashMap<Integer, List<CardItemBean>> details, int[] widgetIds, HashMap<Integer, List<Integer>> showIndexes, boolean byManual, boolean byMysteryClick) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("update_widget_app_beans", VideoMixDataManager.getInstance(context).getAppInfoMap());
        bundle.putBoolean("update_widget_by_manual", byManual);
        bundle.putBoolean("update_widget_by_mystery_click", byMysteryClick);
        if (cpIds == null || details == null || cpIds.size() == 0) {
            for (int id : widgetIds) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.video_widget);
                // The same bundle is reused, so only the widget id differs from one widget to the
                // next.
                bundle.putInt("update_widget_id", id);
                rv.setBundle(R.id.single_video_container, "onShowEmptyWidget", bundle);
                widgetManager.updateAppWidget(id, rv);
            }
        } else if (details.isEmpty()) {
            for (int id : widgetIds) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.video_widget);
                bundle.putInt("update_widget_id", id);
                rv.setBundle(R.id.single_video_container, "onShowEmptyWidget", bundle);
                widgetManager.updateAppWidget(id, rv);
            }
        } else {
            bundle.putIntegerArrayList("update_widget_order", cpIds);
            bundle.putSerializable("update_widget_detail", details);
            bundle.putSerializable("update_widget_show", showIndexes);
            for (int id : widgetIds) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.video_widget);
                bundle.putInt("update_widget_id", id);
                rv.setBundle(R.id.single_video_container, "onUpdateVideoWidget", bundle);
                widgetManager.updateAppWidget(id, rv);
            }
        }
        // Counts are reported for whichever branch ran, as long as details is not null.
        if (details != null) {
            for (Map.Entry<Integer, List<CardItemBean>> item : details.entrySet()) {
                if (item.getValue() != null) {
                    VCodeReporter.getInstance(context).reportCardCount(item.getValue().size(), item.getKey().intValue());
                }
            }
        }
    }
}
