package com.vivo.videowidgetmix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;
import com.vivo.abe.unifiedconfig.UnifiedConfigProvider;
import com.vivo.connbase.VivoConnectService;
import com.vivo.handoff.appsdk.tools.HandOffSettingTools;
import com.vivo.handoff.settings.HandOffSettingsProvider;
import com.vivo.videopathway.RequestResultBean;
import com.vivo.videowidgetmix.activity.SettingsScreen;
import com.vivo.videowidgetmix.activity.VideoWidgetManageActivity;
import com.vivo.videowidgetmix.data.CardItemBean;
import com.vivo.videowidgetmix.ui.DragLayerForWidget;
import com.vivo.videowidgetmix.ui.HomeScreen;
import com.vivo.videowidgetmix.ui.WorkSpace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import partner.PartnerVideoPathway;

/**
 * The app's start in its host (not a test: surefire's default run leaves it out). Run it with
 * {@code mvn -q test -Dtest=AppStart}. Robolectric boots the app from the manifest once the phone's
 * other apps are in place: the steps below are the phone, the start, the widget, one data round
 * and what the widget was sent. The other tests reuse the steps.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /** The partner apps (cp id, package), as the unified config and the app's arrays name them. */
    public static final Object[][] PARTNERS = {
            {10001, "com.tencent.qqlive"}, {10002, "com.qiyi.video"}, {10003, "com.youku.phone"},
            {10004, "com.android.VideoPlayer"},
    };

    /** The size of the served covers, and the server, once a card names one. */
    public static final int COVER_WIDTH = 32;
    public static final int COVER_HEIGHT = 18;
    private static HttpServer coverServer;

    /** The phone's connectivity service, once the phone is set up. */
    public static VivoConnectService connectService;

    @Test
    public void start() throws Exception {
        // 1. the phone's service that the app binds as it starts: connectivity
        setUpPhone();
        // 2. the app starts (VideoMixApplication.onCreate, from the manifest)
        Application app = startApp();
        // 3. the phone's other apps: the hand-off switches on, the unified config served (the
        //    config service announces it), partner apps with a few cards each
        handOffSwitches(true);
        serveUnifiedConfig(whitelist());
        for (Object[] partner : PARTNERS) {
            int cpId = (int) partner[0];
            installPartner((String) partner[1], new PartnerVideoPathway((String) partner[1], true, true, false,
                    Arrays.asList(card(cpId, 1, "first"), card(cpId, 2, "second"), card(cpId, 3, "third"))));
        }
        // 4. one widget on the home screen
        int widgetId = placeWidget();
        // 5. one data round: the user's choice of apps, as the settings screen hands it on
        chooseApps(10001, 10002, 10003, 10004);
        waitFor("the data round", () -> cardsSentTo(widgetId) != null);
        // 6. what the widget was sent
        System.out.println("Widget " + widgetId + " of " + app.getPackageName() + " was sent, per partner app:");
        Map<Integer, List<CardItemBean>> cards = cardsSentTo(widgetId);
        for (int cpId : orderSentTo(widgetId)) {
            StringBuilder line = new StringBuilder("  " + cpId + ": " + cards.get(cpId).size() + " cards");
            for (CardItemBean card : cards.get(cpId)) {
                line.append(" | type ").append(card.getItemType()).append(' ').append(card.getVideoTitle())
                        .append(" -> ").append(card.getJumpParam());
            }
            System.out.println(line);
        }
        // 7. the widget as the home screen shows it, once its covers have come: a picture of it
        //    under target/ and the cards each page shows
        DragLayerForWidget widget = HomeScreen.show(widgetId);
        waitFor("the covers", () -> HomeScreen.covers(widget).stream().flatMap(List::stream).allMatch(Objects::nonNull));
        File widgetPicture = new File("target/widget.png");
        HomeScreen.savePicture(widget, widgetPicture);
        System.out.println("The widget's view (" + widgetPicture + ") shows, per page (* on screen):");
        List<List<String>> pages = HomeScreen.pages(widget);
        int shown = ((WorkSpace) widget.findViewById(R.id.workspace_id)).getCurrentPage();
        for (int page = 0; page < pages.size(); page++) {
            System.out.println((page == shown ? "* page " : "  page ") + (page + 1) + " ("
                    + orderSentTo(widgetId).get(page) + "): " + String.join(" | ", pages.get(page)));
        }
        // 8. the settings screen, opened from the launcher's shortcut: a picture of it under target/
        //    and its app list as shown
        VideoWidgetManageActivity screen = SettingsScreen.open(app, new Intent(SettingsScreen.SHORTCUT_ACTION)).get();
        File picture = new File("target/settings-screen.png");
        SettingsScreen.savePicture(screen, picture);
        System.out.println("The settings screen (" + picture + ") lists:");
        for (String row : SettingsScreen.rows(screen)) {
            System.out.println("  " + row);
        }
    }

    /**
     * The phone's service that the app binds while it starts (the connectivity service),
     * registered before the app boots.
     */
    public static void setUpPhone() throws Exception {
        EngineReset.reset();
        connectService = new VivoConnectService();
        bindable(new Intent(VivoConnectService.ACTION).setComponent(VivoConnectService.COMPONENT),
                VivoConnectService.COMPONENT, connectService);
    }

    /** The hand-off service's switches (hand-off and video hand-off), as its settings screen sets them. */
    public static void handOffSwitches(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        if (app.getContentResolver().acquireContentProviderClient(HandOffSettingTools.AUTHORITY) == null) {
            Robolectric.setupContentProvider(HandOffSettingsProvider.class, HandOffSettingTools.AUTHORITY);
        }
        for (String key : new String[]{HandOffSettingTools.SETTING_APP, HandOffSettingTools.SETTING_VIDEO}) {
            ContentValues values = new ContentValues();
            values.put(HandOffSettingsProvider.COLUMN_ENABLE, on ? 1 : 0);
            values.put(HandOffSettingsProvider.EXTRA_CONNECT_BASE_PERMISSION, true);
            app.getContentResolver().update(Uri.parse(HandOffSettingTools.SETTING_URI + "/" + key), values, null, null);
        }
    }

    /** The app's own whitelist asset. */
    public static String whitelist() throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/main/assets/com.vivo.videowidgetmix_app_whitelist.xml")),
                StandardCharsets.UTF_8);
    }

    /** The unified-config service serves this app list and announces the update. */
    public static void serveUnifiedConfig(String text) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        if (app.getContentResolver().acquireContentProviderClient(UnifiedConfigProvider.AUTHORITY) == null) {
            Robolectric.setupContentProvider(UnifiedConfigProvider.class, UnifiedConfigProvider.AUTHORITY);
        }
        UnifiedConfigProvider.clear();
        UnifiedConfigProvider.putConfig("NanoTheater", "1", "1.0", "third_app_list", text);
        app.sendBroadcast(new Intent("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_NanoTheater"));
        settle();
    }

    /**
     * A partner app installed with its video-pathway service; its meta-data declares the pathway
     * and the blind box.
     */
    public static void installPartner(String packageName, PartnerVideoPathway service) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean("com.vivo.videopathway.support", true);
        info.applicationInfo.metaData.putBoolean("com.vivo.videopathway.blindbox", true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        bindable(new Intent(PartnerVideoPathway.ACTION).setPackage(packageName),
                new ComponentName(packageName, packageName + ".VideoPathwayService"), service);
    }

    /** A card of a partner app: its type (1-4) and a video with a deep link and a served cover. */
    public static RequestResultBean card(int cpId, int type, String title) {
        return PartnerVideoPathway.card(type, cpId + "-" + title, coverUrl(cpId + "/" + title),
                title, "author", "partner://video/" + cpId + "/" + title, "https://video.example/" + title,
                System.currentTimeMillis());
    }

    /** Serves the partner apps' covers on this machine: a small picture, one colour each path. */
    public static synchronized String coverUrl(String path) {
        if (coverServer == null) {
            try {
                coverServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            coverServer.createContext("/", exchange -> {
                int[] pixels = new int[COVER_WIDTH * COVER_HEIGHT];
                Arrays.fill(pixels, Color.HSBtoRGB((exchange.getRequestURI().getPath().hashCode() & 0xff) / 256f, 0.5f, 0.8f));
                BufferedImage cover = new BufferedImage(COVER_WIDTH, COVER_HEIGHT, BufferedImage.TYPE_INT_RGB);
                cover.setRGB(0, 0, COVER_WIDTH, COVER_HEIGHT, pixels, 0, COVER_WIDTH);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(cover, "png", png);
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            });
            coverServer.start();
        }
        return "http://127.0.0.1:" + coverServer.getAddress().getPort() + "/" + path;
    }

    /** Boots the app from the manifest and lets its start settle. */
    public static Application startApp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        settle();
        return app;
    }

    /** Lets the app's queued database tasks and main-looper work run. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> queued = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            waitFor("the app's tasks", queued::isDone);
        }
    }

    /** One widget on the home screen; its id. */
    public static int placeWidget() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(VideoWidgetMixProvider.class, R.layout.video_widget);
    }

    /** The apps the user chose for the widget, in order, as the settings screen hands them on. */
    public static void chooseApps(Integer... cpIds) {
        VideoWidgetModel.getInstance(RuntimeEnvironment.getApplication()).getWidgetManager()
                .updateSortItemList(new ArrayList<>(Arrays.asList(cpIds)), false);
    }

    /** The bundle of the last update the widget got, or null before any. */
    public static Bundle sentTo(int widgetId) {
        Map<?, ?> widgets = ReflectionHelpers.getField(
                shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())), "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(widgets.get(widgetId), "lastRemoteViews");
        List<?> actions = views == null ? null : ReflectionHelpers.getField(views, "mActions");
        for (Object action : actions == null ? List.of() : actions) {
            try {
                Object value = ReflectionHelpers.getField(action, "mValue");
                if (value instanceof Bundle) {
                    return (Bundle) value;
                }
            } catch (RuntimeException noValue) {
                // another kind of action
            }
        }
        return null;
    }

    /** The cards per partner app the widget was last sent, or null before any. */
    @SuppressWarnings("unchecked")
    public static Map<Integer, List<CardItemBean>> cardsSentTo(int widgetId) {
        Bundle bundle = sentTo(widgetId);
        return bundle == null ? null : (Map<Integer, List<CardItemBean>>) bundle.getSerializable("update_widget_detail");
    }

    public static List<Integer> orderSentTo(int widgetId) {
        Bundle bundle = sentTo(widgetId);
        return bundle == null ? null : bundle.getIntegerArrayList("update_widget_order");
    }

    /** Runs the main looper until the condition holds (the app's work runs on it and on workers). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Another app's service, bindable by that intent, before the app starts. */
    private static void bindable(Intent intent, ComponentName component, IBinder binder) {
        ReflectionHelpers.callInstanceMethod(shadowOf(InstrumentationRegistry.getInstrumentation()),
                "setComponentNameAndServiceForBindServiceForIntent", ClassParameter.from(Intent.class, intent),
                ClassParameter.from(ComponentName.class, component), ClassParameter.from(IBinder.class, binder));
    }
}
