package com.vivo.videowidgetmix;

import com.vivo.vsync.sdk.DeviceLinkManager;
import com.vivo.vsync.sdk.channel.ChannelCore;
import com.vivo.vsync.sdk.device.DeviceCache;
import com.vivo.vsync.sdk.device.LocalDeviceManager;
import com.vivo.vsync.sdk.util.ExecutorCache;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric keeps static fields from one test to the next, while each test gets a new
 * Application. Tests that boot the app lazily call reset() first, so the engine's singletons are
 * built again on the new Application (VideoMixApplication keeps the first instance it sees), and
 * again after, so that tests that follow find the link as new.
 */
public final class EngineReset {
    private static final String[][] STATICS = {
            {"com.vivo.videowidgetmix.VideoMixApplication", "instance", "unifyConfig", "videoWidgetModel"},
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
            {"com.vivo.unifyconfig.UnifyConfig", "sInstance"},
            {"videowidget.backup.VideoMixCloudBackupManager", "sInstance"},
            {"com.vivo.connect.ConnectBase", "client"},
            {"com.vivo.videowidgetmix.manager.OpenHandOverManager", "instance"},
    };

    private EngineReset() {
    }

    public static void reset() throws Exception {
        // An earlier test's app may have started the link without the phone's connectivity
        // service, and its start waits up to 10 s for answers that test never let run: it is
        // stopped, and ends on that app, before the link gets a new start thread.
        Field initTask = ExecutorCache.class.getDeclaredField("initTask");
        initTask.setAccessible(true);
        ExecutorService stale = (ExecutorService) initTask.get(ExecutorCache.getInstance());
        stale.shutdownNow();
        stale.awaitTermination(1, TimeUnit.SECONDS);
        initTask.set(ExecutorCache.getInstance(), Executors.newSingleThreadExecutor());
        for (String[] statics : STATICS) {
            Class<?> owner = Class.forName(statics[0]);
            for (int i = 1; i < statics.length; i++) {
                Field field = owner.getDeclaredField(statics[i]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        // the link as earlier tests' engines left it: their receivers, devices and local device
        Field receivers = ChannelCore.class.getDeclaredField("dataReceivers");
        receivers.setAccessible(true);
        ((List<?>) receivers.get(ChannelCore.getInstance())).clear();
        Field devices = DeviceCache.class.getDeclaredField("devices");
        devices.setAccessible(true);
        ((Map<?, ?>) devices.get(DeviceCache.getInstance())).clear();
        Field local = DeviceLinkManager.class.getDeclaredField("localDeviceManager");
        local.setAccessible(true);
        local.set(DeviceLinkManager.getInstance(), new LocalDeviceManager());
    }
}
