package com.vivo.videowidgetmix.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vivo.common.widget.BBKAnimWidgetBase;
import com.vivo.videowidgetmix.R;
import com.vivo.videowidgetmix.keepalive.KeepAliveService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * The widget on the home screen, for the tests and the start: its view from Robolectric's
 * AppWidgetManager in a launcher window, the launcher's active and inactive calls, the cards and
 * covers each page shows, and a picture of it.
 */
public final class HomeScreen {
    private HomeScreen() {
    }

    /**
     * The widget's view in a window at the widget's least size (res/xml/video_widget_info.xml),
     * made active as the launcher does once it is on screen. The app's keep-alive service, which
     * the view binds, is bindable first.
     */
    public static DragLayerForWidget show(int widgetId) {
        Application app = RuntimeEnvironment.getApplication();
        Intent keepAlive = new Intent("com.vivo.videowidgetmix.action.BIND_KEEP_ALIVE")
                .setComponent(new ComponentName(app, KeepAliveService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(keepAlive, keepAlive.getComponent(),
                Robolectric.buildService(KeepAliveService.class, keepAlive).create().get().onBind(keepAlive));
        DragLayerForWidget widget = (DragLayerForWidget) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        float dp = app.getResources().getDisplayMetrics().density;
        FrameLayout homeScreen = new FrameLayout(app);
        homeScreen.addView(widget, new FrameLayout.LayoutParams((int) (250 * dp), (int) (180 * dp)));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(homeScreen);
        shadowOf(Looper.getMainLooper()).idle();
        setActive(widget, true);
        return widget;
    }

    /** The launcher's part: it tells the widget's views that the widget came on screen or left it. */
    public static void setActive(View view, boolean active) {
        if (view instanceof BBKAnimWidgetBase) {
            if (active) {
                ((BBKAnimWidgetBase) view).onActive(0, 0);
            } else {
                ((BBKAnimWidgetBase) view).onInactive(0);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setActive(((ViewGroup) view).getChildAt(i), active);
            }
        }
    }

    /** The card titles each page of the widget's view shows, left to right. */
    public static List<List<String>> pages(DragLayerForWidget widget) {
        return cards(widget, card -> ((TextView) card.findViewById(R.id.card_title)).getText().toString());
    }

    /** What each card of each page shows as its cover (null while none), left to right. */
    public static List<List<Drawable>> covers(DragLayerForWidget widget) {
        return cards(widget, card -> ((ImageView) card.findViewById(R.id.card_cover)).getDrawable());
    }

    private static <T> List<List<T>> cards(DragLayerForWidget widget, Function<View, T> shown) {
        WorkSpace workSpace = widget.findViewById(R.id.workspace_id);
        List<List<T>> pages = new ArrayList<>();
        for (int page = 0; page < workSpace.getPageCount(); page++) {
            ViewGroup pager = workSpace.getPageAt(page).findViewById(R.id.cp_item_view_pager);
            List<View> cards = new ArrayList<>();
            for (int i = 0; i < pager.getChildCount(); i++) {
                cards.add(pager.getChildAt(i));
            }
            cards.sort(Comparator.comparingInt(View::getLeft));
            List<T> shownCards = new ArrayList<>();
            for (View card : cards) {
                shownCards.add(shown.apply(card));
            }
            pages.add(shownCards);
        }
        return pages;
    }

    public static void savePicture(View widget, File png) throws IOException {
        Bitmap picture = Bitmap.createBitmap(widget.getWidth(), widget.getHeight(), Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(picture));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
