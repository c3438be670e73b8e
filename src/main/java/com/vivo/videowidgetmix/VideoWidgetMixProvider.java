/*
 * Reacts to home-screen widget lifecycle broadcasts. When the first widget is enabled, it
 * registers the report receiver, creates the VideoWidgetModel and writes 1 to the
 * "video_widget_mix_exist" system setting. When the last widget is disabled, it releases the
 * model, unregisters the receiver and writes 0. Updates refresh the listed widgets from memory and
 * also write 1, and deletions clear each widget's card records and log the deletion through
 * ShowRecorder.
 */
package com.vivo.videowidgetmix;

import app.common.VCodeReporter;
import app.common.VideoWidgetLog;
import app.mystery.ShowRecorder;
import app.widget.VideoMixDataManager;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import java.util.Arrays;

public class VideoWidgetMixProvider extends AppWidgetProvider {
    /**
     * Public, static and reassignable, pointing at this provider class.
     */
    public static ComponentName COMPONENT_NAME =
            new ComponentName("com.vivo.videowidgetmix", "com.vivo.videowidgetmix.VideoWidgetMixProvider");
    /**
     * Created lazily, on the first deletion that this instance handles.
     */
    private ShowRecorder deleteReporter;

    /**
     * A null context is skipped. Exceptions from Settings.System.putInt, such as a
     * SecurityException when the app may not write system settings, are logged and not rethrown.
     */
    private void setExistSetting(Context context, boolean exist) {
        if (context != null) {
            try {
                Settings.System.putInt(context.getContentResolver(), "video_widget_mix_exist",
                        exist ? 1 : 0);
                VideoWidgetLog.logDebug("VideoWidgetMixProvider", "setExistSetting success and isExist = " + exist);
            } catch (Exception e) {
                VideoWidgetLog.logError("VideoWidgetMixProvider", "setExistSetting exception: e = " + e.getMessage());
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        VideoWidgetLog.logDebug("VideoWidgetMixProvider", "onAppWidgetOptionsChanged: ");
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        VideoWidgetLog.logDebug("VideoWidgetMixProvider", "onDeleted: ");
        super.onDeleted(context, appWidgetIds);
        for (int i : appWidgetIds) {
            VCodeReporter.getInstance(context).clearCardRecords(i);
        }
        if (deleteReporter == null) {
            deleteReporter = new ShowRecorder(context);
        }
        // The ids are logged as a single string, so ids {3, 7} become "[3, 7]".
        deleteReporter.recordShow(Arrays.toString(appWidgetIds), -1, -1, 1);
    }

    @Override
    public void onDisabled(Context context) {
        VideoWidgetLog.logDebug("VideoWidgetMixProvider", "onDisabled: ");
        // Teardown order: release the model, unregister the receiver, clear the setting, and only
        // then call the superclass.
        VideoWidgetModel.getInstance(context).release();
        VCodeReportInfoBroadReceiver.unregister(context);
        setExistSetting(context, false);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        VideoWidgetLog.logDebug("VideoWidgetMixProvider", "onEnabled: ");
        super.onEnabled(context);
        // Does nothing if the application already registered the receiver in onCreate.
        VCodeReportInfoBroadReceiver.register(context);
        // Called only to create the model; the returned instance is not used.
        VideoWidgetModel.getInstance(context);
        setExistSetting(context, true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        VideoWidgetLog.logDebug("VideoWidgetMixProvider", "onReceive: action = " + intent.getAction());
        // The superclass dispatches the broadcast to onUpdate, onDeleted, onEnabled or onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            VideoWidgetLog.logDebug("VideoWidgetMixProvider", "onUpdate: id = " + id);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Redraws the given widget ids from data already held in memory.
        VideoMixDataManager.getInstance(context).updateFromMemory(appWidgetIds, false, false);
        // The existence setting is written on every update as well as in onEnabled.
        setExistSetting(context, true);
    }
}
