/*
 * Drives event upload end to end against a local HttpServer on a free loopback port. The server
 * records each request's query, Content-Encoding header, and whether an iv header is present, then
 * answers with the status held in status so a test can make uploads fail or pass. One test builds
 * an EventUploadRequest body directly from EventRecord rows. The other enables Wi-Fi and the
 * user-experience setting, stores events through FileEventDao, and polls while the upload threads
 * send or retry them.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import app.entity.FileDbEntity;
import app.file.db.FileEventDao;

import com.sun.net.httpserver.HttpServer;
import com.vivo.vcode.TrackerConfig;
import com.vivo.vcode.bean.SingleEvent;
import com.vivo.vcodecommon.JsonUtil;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.b_2;
import com.vivo.vcodeimpl.db.interf.VersionInfo;

import event.EventRecord;
import experience.ExperienceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Event upload: bodies are built from stored events and sent on the upload threads over Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventUploadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Set by the test thread and read by the server's handler thread, hence atomic.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    /**
     * The server thread appends while the test thread reads, so a copy-on-write list is used.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        TrackerConfig.init(context, false, null);
        // Port 0 lets the system choose a free port; the tests read it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            received.add(exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("Content-Encoding")
                    + " " + (exchange.getRequestHeaders().getFirst("iv") != null));
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            // Every request gets the same JSON answer; only the HTTP status changes between
            // rounds.
            exchange.sendResponseHeaders(status.get(), answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void buildsTheBodyFromTheEvents() throws Exception {
        // In the event config, the second value, 3, is what appears as sct in the posted event.
        b_2.c().put("A663", new ModuleConfig(100, 10).putEvent("A663|1", new ModuleConfig.EventConfig(0, 3)));
        Map<String, String> params = new HashMap<>();
        params.put("card", "7");
        // A null parameter value is left out: the posted params hold only card.
        params.put("gone", null);
        String json = JsonUtil.singleEvent2json(new SingleEvent("A663", "A663|1", 1000L, 5L, params));
        List<EventRecord> events = Arrays.asList(new EventRecord(9, "r9", "A663|1", json, 1500L, 2000L),
                new EventRecord(10, "r10", "A663|2", "not json", 0, 0));
        ShadowLog.clear();
        // The record's 9, "r9" and 2000 come out as no, rid and to. st comes from the event time,
        // 1000, inside the JSON.
        EventUploadRequest request = new EventUploadRequest("A663", new NoListener(), events, "http://x",
                new VersionInfo(3, "1.3"), false, false);

        JSONObject body = new JSONObject(new String(request.getBody(), StandardCharsets.UTF_8));
        assertEquals("A663", body.getString("appId"));
        assertEquals("1.3", body.getString("versionName"));
        JSONArray posted = body.getJSONArray("events");
        assertEquals(1, posted.length());
        JSONObject event = posted.getJSONObject(0);
        assertEquals("A663|1", event.getString("eventId"));
        assertEquals(9, event.getLong("no"));
        assertEquals("r9", event.getString("rid"));
        assertEquals(3, event.getInt("sct"));
        assertEquals("1000", event.getString("st"));
        assertEquals("2000", event.getString("to"));
        assertEquals("{\"card\":\"7\"}", event.getString("params"));
        // The event that can't be read is reported as dropped.
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("ids=A663|2"));
    }

    @Test
    public void storedEventsAreUploadedOnWifiAndRetriedOnFailure() throws Exception {
        // Uploads here go out over Wi-Fi, so the shadowed connectivity service reports a connected
        // Wi-Fi network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // register comes first so that the setting write and the change notification after it
        // reach the manager.
        ExperienceManager.getInstance().register();
        Settings.System.putInt(context.getContentResolver(), "user_experience_improve_plan", 1);
        context.getContentResolver().notifyChange(Settings.System.getUriFor("user_experience_improve_plan"), null);
        assertTrue(ExperienceManager.getInstance().isEnabled());
        // UP's second config value, 2, is the upload count the second stored event reaches. UP|2
        // gets a delay of 300.
        b_2.c().put("UP", new ModuleConfig(100, 2).putEvent("UP|1", new ModuleConfig.EventConfig(0, 0))
                .putEvent("UP|2", new ModuleConfig.EventConfig(300, 0)));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        FileEventDao dao = FileEventDao.getInstance();

        // The first round is answered with 500 so the upload fails and the retry path runs.
        status.set(500);
        long now = System.currentTimeMillis();
        for (String id : new String[]{"a", "b"}) {
            FileDbEntity entity = new FileDbEntity();
            entity.setEventId("UP|1");
            entity.setModuleId("UP");
            entity.setFileId(id);
            entity.setUrl(url);
            entity.setEventTime(now);
            dao.insert("UP", entity);
        }
        // The second event reaches the upload count: one request for both, refused.
        for (int i = 0; i < 100 && dao.query("UP").get(1).getFileRetry() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, received.size());
        // One request with appId=UP in its query, a gzip body, and an iv header.
        assertEquals("appId=UP gzip true", received.get(0));
        // The refused upload raised fileRetry on the stored rows to 1.
        assertEquals(1, dao.query("UP").get(0).getFileRetry());

        status.set(200);
        // With the server now answering 200, a direct upload sends the rows. Once they are
        // removed, query returns null.
        FileUploadManager.getInstance().uploadFiles("UP", true);
        for (int i = 0; i < 100 && dao.query("UP") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(dao.query("UP"));
        assertEquals(2, received.size());

        // An event kept for a delayed upload goes out once its delay has passed.
        FileDbEntity delayed = new FileDbEntity();
        delayed.setEventId("UP|2");
        delayed.setModuleId("UP");
        delayed.setFileId("c");
        delayed.setUrl(url);
        delayed.setEventTime(System.currentTimeMillis());
        delayed.setDelayTime(300);
        // The delayed event is stored. The poll waits, again up to about 5 seconds, for the third
        // request to arrive after its delay.
        dao.insert("UP", delayed);
        for (int i = 0; i < 100 && received.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, received.size());
    }

    /**
     * A listener that ignores every outcome; the body test never sends the request.
     */
    private static final class NoListener implements request.ResponseListener<JSONObject> {
        @Override
        public void onSuccess(JSONObject response) {
        }

        @Override
        public void onError(int code, String message) {
        }
    }
}
