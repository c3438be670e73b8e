package app.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.common.HeavyWorkExecutor;

import com.vivo.videowidgetmix.keepalive.KeepAliveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 17: a shown widget keeps KeepAliveService bound; the last one gone releases it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeepAliveManagerTest {

    private void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        HeavyWorkExecutor.getInstance().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bindsWhileAWidgetListensAndReleasesAfterTheLast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent = new Intent("com.vivo.videowidgetmix.action.BIND_KEEP_ALIVE")
                .setComponent(new ComponentName(app, KeepAliveService.class));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(KeepAliveService.class, intent).create().get().onBind(intent));
        KeepAliveListener widget = new KeepAliveListener() { };

        KeepAliveManager manager = KeepAliveManager.getInstance(app);
        manager.addListener(widget);
        drain();
        assertEquals(1, shadowApp.getBoundServiceConnections().size());

        manager.removeListener(widget);
        drain();
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }
}
