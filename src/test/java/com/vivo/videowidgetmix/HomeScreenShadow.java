package com.vivo.videowidgetmix;

import android.appwidget.AppWidgetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's side of widget updates. The launcher is another process: it gets its own copy
 * of each update (the RemoteViews parcelled) and applies it on its UI thread, while Robolectric's
 * AppWidgetManager applies the app's own object on the caller's thread. An update the app sends from
 * a worker thread is therefore applied on the main looper.
 */
@Implements(AppWidgetManager.class)
public class HomeScreenShadow extends ShadowAppWidgetManager {
    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews sent) {
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RemoteViews views = RemoteViews.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.updateAppWidget(appWidgetId, views);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(appWidgetId, views));
        }
    }
}
