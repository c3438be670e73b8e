package com.vivo.videowidgetmix;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * Application. Tests that boot the app lazily call reset() first, so the engine's singletons are
 * built again on the new Application (VideoMixApplication keeps the first instance it sees).
 */
public final class EngineReset {
    private static final String[][] STATICS = {
            {"com.vivo.videowidgetmix.VideoMixApplication", "instance", "uinfyConfig", "videoWidgetModel"},
            {"com.vivo.videowidgetmix.VideoWidgetModel", "sInstance"},
            {"com.vivo.videowidgetmix.VCodeReportInfoBroadReceiver", "instance", "registered"},
            {"app.widget.VideoMixManager", "sInstance"},
            {"app.widget.VideoMixDataManager", "instance"},
            {"app.widget.VideoWidgetUpdater", "instance"},
            {"app.widget.HandOverManager", "instance"},
            {"app.videowidget.VideoDbHelper", "instance"},
            {"app.common.VCodeReporter", "instance"},
            {"app.common.VersionManager", "instance"},
            {"app.keepalive.KeepAliveManager", "instance"},
            {"com.vivo.unifyconfig.UinfyConfig", "sInstance"},
            {"videowidget.backup.VideoMixCloudBackupManager", "sInstance"},
            {"com.vivo.connect.ConnectBase", "client"},
            {"com.vivo.videowidgetmix.manager.OpenHandOverManager", "instance"},
    };

    private EngineReset() {
    }

    public static void reset() throws Exception {
        for (String[] statics : STATICS) {
            Class<?> owner = Class.forName(statics[0]);
            for (int i = 1; i < statics.length; i++) {
                Field field = owner.getDeclaredField(statics[i]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        // the link's receivers of earlier tests' engines
        Field receivers = Class.forName("com.vivo.vsync.sdk.channel.ChannelCore").getDeclaredField("dataReceivers");
        receivers.setAccessible(true);
        ((List<?>) receivers.get(com.vivo.vsync.sdk.channel.ChannelCore.getInstance())).clear();
    }
}
