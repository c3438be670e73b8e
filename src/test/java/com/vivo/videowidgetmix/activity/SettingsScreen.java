package com.vivo.videowidgetmix.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.BackgroundExecutor;

import com.vivo.videowidgetmix.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The settings screen as the launcher opens it, for the tests and the start: the screen opened from
 * the launcher shortcut, its app list read as shown, and a picture of it.
 */
public final class SettingsScreen {
    public static final String SHORTCUT_ACTION = "com.vivo.videowidgetmix.WIDGET_MANAGER";

    private SettingsScreen() {
    }

    /** Lets the app's background tasks finish and runs what they post to the main thread. */
    public static void drain() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            CountDownLatch tasks = new CountDownLatch(2);
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            BackgroundExecutor.getInstance().post(tasks::countDown);
            tasks.await(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen the launcher shortcut names, with extra values given as the launcher does. */
    public static ActivityController<VideoWidgetManageActivity> open(Application app, Intent shortcut)
            throws Exception {
        ComponentName component = app.getPackageManager().resolveActivity(shortcut, 0).getComponentInfo().getComponentName();
        ActivityController<VideoWidgetManageActivity> screen = Robolectric.buildActivity(
                VideoWidgetManageActivity.class, new Intent(shortcut).setComponent(component)).setup();
        drain();
        return screen;
    }

    /** Each row of the app list as it shows: apps, section titles, the switch and the update entry. */
    public static List<String> rows(VideoWidgetManageActivity screen) {
        RecyclerView list = screen.findViewById(R.id.app_list_widget);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            if (row == null) {
                continue;
            }
            if (shown(row, R.id.switch_title)) {
                rows.add("# " + text(row, R.id.switch_title));
            }
            if (shown(row, R.id.survey_container)) {
                String name = text(row, R.id.app_name);
                if (shown(row, R.id.drag_handle)) {
                    rows.add("[-] " + name + " [=]");
                } else if (shown(row, R.id.anim_button)) {
                    rows.add(name + " [" + screen.getString(R.string.install) + "]");
                } else if (shown(row, R.id.edit_img)) {
                    rows.add("[+] " + name);
                } else {
                    rows.add(name + " " + text(row, R.id.version_name));
                }
            }
            if (shown(row, R.id.empty_layout)) {
                Switch box = row.findViewById(R.id.anim_switch);
                String state = box.isChecked() ? "on" : "off";
                rows.add(text(row, R.id.switch_hint_top) + " (" + (box.isEnabled() ? state : "unavailable") + ")");
            }
        }
        return rows;
    }

    /** Saves a picture of the screen as it lays out, the scrolled part drawn whole below the toolbar. */
    public static void savePicture(VideoWidgetManageActivity screen, File png) throws IOException {
        View toolbar = screen.findViewById(R.id.toolbar);
        View content = (View) screen.findViewById(R.id.features_view_pager2).getParent();
        Bitmap picture = Bitmap.createBitmap(content.getWidth(), toolbar.getHeight() + content.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        toolbar.draw(canvas);
        canvas.translate(0, toolbar.getHeight());
        content.draw(canvas);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
