/*
 * Checks what VideoMixApplication's onCreate sets up, under Robolectric's lazily created
 * application. EngineReset runs before and after each test, and a test that needs a second start
 * calls onCreate again by hand. logged posts a marker to BackgroundExecutor and waits up to 5 s
 * for it, so background work queued before the marker has had its turn before ShadowLog is
 * searched. The tests check two things: the tracker starts only after consent, and a disabled
 * widget provider stops the start with a toast.
 */
package com.vivo.videowidgetmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.common.BackgroundExecutor;
import app.common.WidgetPrefs;

import com.bbk.cloud.backupsdk.open.BBKCloudBackupSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** App start: the Application from the manifest starts the app, and its install check guards the start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoMixApplication app;

    @After
    public void tearDown() throws Exception {
        // Clears the engine's static state so it does not carry into the next test.
        EngineReset.reset();
    }

    @Before
    public void setUp() throws Exception {
        // The reset runs before getApplication, whose first call builds the app from the manifest
        // and runs onCreate.
        EngineReset.reset();
        app = (VideoMixApplication) RuntimeEnvironment.getApplication();
        // Runs the main-looper work that the start posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean logged(String tag, String start) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.getInstance().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void startSetsUpTheEngineAndTracksOnlyAfterConsent() throws Exception {
        assertSame(app, VideoMixApplication.getInstance());
        assertNotNull(VideoMixApplication.getUnifyConfig().getHandOverSupportAppBeans());
        assertTrue(BBKCloudBackupSDK.getInstance().backup(folder.newFile()));
        // Without the agreed statement, the first start never logs the tracker's init.
        assertFalse(logged("Tracker", "init"));

        // the next start, once the statement is agreed: the tracker starts and card reports reach it
        WidgetPrefs.setPermissionStatementAgreed(app);
        // Clears what the first start left, so the second onCreate runs from scratch.
        EngineReset.reset();
        app.onCreate();
        assertTrue(logged("Tracker", "init: vaid="));
        app.sendBroadcast(new Intent("com.vivo.videowidgetmix.CARD_MOVE").putExtra("slide", "left"));
        // Broadcasts are delivered on the main looper, so it must run before the report can be
        // logged.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("Tracker", "module=A663 id=A663|10004"));
    }

    @Test
    public void aBrokenInstallStopsTheStart() throws Exception {
        // The widget provider is disabled with flags 0.
        app.getPackageManager().setComponentEnabledSetting(VideoWidgetMixProvider.COMPONENT_NAME,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // The reset clears the instance left by setUp's start, so the null checked below can only
        // come from this start.
        EngineReset.reset();
        app.onCreate();
        assertNull(VideoMixApplication.getInstance());
        assertEquals(app.getString(R.string.install_failure), ShadowToast.getTextOfLatestToast());
    }
}
