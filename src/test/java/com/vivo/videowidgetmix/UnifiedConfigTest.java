package com.vivo.videowidgetmix;

import static com.vivo.videowidgetmix.AppStart.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.vivo.videowidgetmix.data.AppBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Unified config: the config service's app list decides which partner apps the widget offers and
 * which take hand-offs; an update announced by the service is applied, and a list of another
 * version gives way to the app's own whitelist.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UnifiedConfigTest {
    private Application app;

    @After
    public void tearDown() throws Exception {
        EngineReset.reset();
    }

    private List<Integer> offeredApps() {
        List<Integer> cpIds = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.vivo.videowidgetmix.provider/ohter_app"),
                new String[]{"cp_id"}, null, null, "cp_id")) {
            while (cursor.moveToNext()) {
                cpIds.add(cursor.getInt(0));
            }
        }
        return cpIds;
    }

    private static List<Integer> cpIds(List<AppBean> beans) {
        List<Integer> cpIds = new ArrayList<>();
        for (AppBean bean : beans) {
            cpIds.add(bean.getCpId());
        }
        return cpIds;
    }

    @Test
    public void theServedListDecidesTheAppsUntilAnotherVersionComes() throws Exception {
        AppStart.setUpPhone();
        app = AppStart.startApp();
        waitFor("the whitelist's apps", () -> offeredApps().equals(List.of(10001, 10002, 10003, 10004)));

        // the service serves a list with two apps on the shelf, one of them without hand-off
        String whitelist = AppStart.whitelist();
        String served = whitelist.replaceAll("(cpid=\"1000[14]\".*)isOnShelf=\"1\"", "$1isOnShelf=\"0\"")
                .replaceAll("(cpid=\"10002\".*)isHandOverSupport=\"1\"", "$1isHandOverSupport=\"0\"");
        AppStart.serveUnifiedConfig(served);
        waitFor("the served apps", () -> offeredApps().equals(List.of(10002, 10003)));
        assertEquals(List.of(10003), cpIds(VideoMixApplication.getUnifyConfig().getHandOverSupportAppBeans()));

        // a list of another version: the whitelist again
        AppStart.serveUnifiedConfig(served.replace("unifyconfigversion=\"1.0\"", "unifyconfigversion=\"2.0\""));
        waitFor("the whitelist's apps again", () -> offeredApps().equals(List.of(10001, 10002, 10003, 10004)));
    }
}
