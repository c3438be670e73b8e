/*
 * Robolectric tests that usage reports reach the tracker's log only after the permission statement
 * is agreed. They also check that the card count is reported again when its stored date is a year
 * old. Each test first clears the reporter singleton and the log. trackerEvents then waits on the
 * background executor and reads back the events that were logged.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.vivo.vcode.TrackerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Usage reporting: reports reach the tracker, and only after the permission statement is agreed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VCodeReporterTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The singleton is reset by reflection so that each test builds its reporter against this
        // test's application and preferences.
        Field instance = VCodeReporter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TrackerConfig.init(context, false, null);
        ShadowLog.clear();
    }

    private List<String> trackerEvents() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch is posted after the reports, so the wait covers the reports queued before it;
        // the 5 s bound fails the test rather than let it hang.
        BackgroundExecutor.getInstance().post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return ShadowLog.getLogsForTag("Tracker").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("module=")).collect(Collectors.toList());
    }

    @Test
    public void cardClickIsReportedOnceAgreed() throws Exception {
        VCodeReporter reporter = VCodeReporter.getInstance(context);
        reporter.reportCardClick(7, 1, 10002, 0);
        assertEquals(0, trackerEvents().size());

        WidgetPrefs.setPermissionStatementAgreed(context);
        reporter.reportCardClick(7, 1, 10002, 0);
        List<String> events = trackerEvents();
        assertEquals(1, events.size());
        // cp_id carries the third argument, 10002, and the whole message is used as the assertion
        // text, so a mismatch shows what was logged.
        assertTrue(events.get(0), events.get(0).contains("id=A663|10003"));
        assertTrue(events.get(0), events.get(0).contains("style=3"));
        assertTrue(events.get(0), events.get(0).contains("cp_id=10002"));
    }

    @Test
    public void cardCountIsReportedAgainOnTheSameDateAYearLater() throws Exception {
        WidgetPrefs.setPermissionStatementAgreed(context);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // A stamp one year back falls on today's day and month, so the test passes only if the
        // year counts as well; commit writes the stamp before the reporter reads it.
        context.getSharedPreferences(context.getPackageName() + ".DailyReport", Context.MODE_PRIVATE)
                .edit().putLong("vcode_card_count_10002", lastYear.getTimeInMillis()).commit();
        VCodeReporter.getInstance(context).reportCardCount(5, 10002);
        assertEquals(1, trackerEvents().size());
    }
}
