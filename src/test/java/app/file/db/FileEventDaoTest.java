/*
 * Exercises the singleton file-event DAO under Robolectric. Events are built by the event helper,
 * inserted, read back through query, updated, and trimmed once a module's configured row limit is
 * reached. A version-3 table is upgraded through the DB helper. setUp initialises the tracker
 * config before any DAO call. Each test uses its own module id, and the SQL below shows each
 * module gets its own file_event_<module> table, so one test's rows stay apart from another's.
 */
package app.file.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import app.entity.FileDbEntity;

import com.vivo.vcode.TrackerConfig;
import com.vivo.vcodeimpl.config.ModuleConfig;
import com.vivo.vcodeimpl.config.b_2;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** File-event store: events are stored, read, retried and trimmed per module in VCodeFileEvent.db. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileEventDaoTest {
    /**
     * One day in milliseconds, 86,400,000. Multiplying it by 20 or 16 dates an event that many
     * days back.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The DAO is a process-wide singleton, so every test in this class works against the same
     * instance.
     */
    private final FileEventDao dao = FileEventDao.getInstance();

    @Before
    public void setUp() {
        TrackerConfig.init(RuntimeEnvironment.getApplication(), false, null);
    }

    /**
     * rid and fileId are derived from the event id so rows stay distinct and reads can be
     * predicted; for example "S1|1" gives rid "r-S1|1" and fileId "file-S1|1".
     */
    static FileDbEntity event(String moduleId, String eventId, long time, int delay) {
        FileDbEntity entity = new FileDbEntity();
        entity.setModuleId(moduleId);
        entity.setEventId(eventId);
        entity.setRid("r-" + eventId);
        entity.setFileId("file-" + eventId);
        entity.setUrl("http://127.0.0.1:1/upload");
        entity.setEventTime(time);
        entity.setDelayTime(delay);
        // One parameter, k=v, so a read can show params survive storage.
        entity.setParams(Collections.singletonMap("k", "v"));
        return entity;
    }

    /**
     * Sorting makes the check independent of the DAO's row order. A null result from query, which
     * an unknown module gives, is treated as no rows.
     */
    private List<String> eventIds(String moduleId) {
        List<String> ids = new ArrayList<>();
        List<FileDbEntity> rows = dao.query(moduleId);
        for (FileDbEntity row : rows == null ? Collections.<FileDbEntity>emptyList() : rows) {
            ids.add(row.getEventId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void storesReadsAndRetriesEvents() {
        long now = System.currentTimeMillis();
        // A positive result from insert is taken as the row having been stored.
        assertTrue(dao.insert("S1", event("S1", "S1|1", now, 0)) > 0);
        // Not due yet: its delay has not passed.
        assertTrue(dao.insert("S1", event("S1", "S1|2", now, 60000)) > 0);

        // Only the row without a delay is returned. Its rid and params come back from storage, and
        // its fileRetry starts at 0.
        List<FileDbEntity> rows = dao.query("S1");
        assertEquals(1, rows.size());
        FileDbEntity row = rows.get(0);
        assertEquals("S1|1", row.getEventId());
        assertEquals("r-S1|1", row.getRid());
        assertEquals("v", row.getParams().get("k"));
        assertEquals(0, row.getFileRetry());

        // update writes the new retry count back and returns the number of changed rows, 1 here; a
        // fresh query then sees the new value.
        row.setFileRetry(1);
        assertEquals(1, dao.update("S1", row));
        assertEquals(1, dao.query("S1").get(0).getFileRetry());
        // A module that has no rows gives null, not an empty list.
        assertNull(dao.query("S1-none"));
    }

    @Test
    public void trimsByAgeThenTheOldestOnceTheLimitIsReached() {
        // Registers T1's config in b_2.c(). As the trimming below shows, its first argument, 4,
        // acts as the row limit.
        b_2.c().put("T1", new ModuleConfig(4, 100));
        long now = System.currentTimeMillis();
        // Rows aged 20, 16 and 14 days. Against the 15-day cut, old1 and old2 are old enough to go
        // and new1 is not.
        dao.insert("T1", event("T1", "T1|old1", now - 20 * DAY, 0));
        dao.insert("T1", event("T1", "T1|old2", now - 16 * DAY, 0));
        dao.insert("T1", event("T1", "T1|new1", now - 14 * DAY, 0));
        // A row flagged te = 1 is spared by the age rule.
        new FileEventDbHelper().getWritableDatabase()
                .execSQL("update file_event_T1 set te = 1 where event_id = 'T1|old1'");
        // Clearing the log makes the first Tracker entry afterwards the trim report.
        ShadowLog.clear();
        // The fourth row reaches the limit: rows older than 15 days go, and are reported.
        dao.insert("T1", event("T1", "T1|new2", now, 0));
        // Only old2 went: old1 carries the te flag, and new1 at 14 days is inside the cut.
        assertEquals(List.of("T1|new1", "T1|new2", "T1|old1"), eventIds("T1"));
        assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("ids=T1|old2"));

        // new3 and new4 leave the table at the limit of 4 rows, since no row is old enough for the
        // age rule.
        dao.insert("T1", event("T1", "T1|new3", now, 0));
        dao.insert("T1", event("T1", "T1|new4", now, 0));
        assertEquals(4, eventIds("T1").size());
        // Past the limit with nothing old left: the lowest ids go, the spared row too.
        dao.insert("T1", event("T1", "T1|new5", now, 0));
        // The four latest inserts remain. old1 and new1, inserted earliest, are gone.
        assertEquals(List.of("T1|new2", "T1|new3", "T1|new4", "T1|new5"), eventIds("T1"));
    }

    @Test
    public void upgradesAVersion3TableToTheCurrentColumns() {
        // The database file is built by hand in the app's database directory, apart from the
        // helper's own file.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("old_file_event.db");
        file.getParentFile().mkdirs();
        // Opened through the SQLCipher API, because the helper's onUpgrade takes that database
        // type.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, "", null);
        // The version-3 schema has no deleted, delay_time, params or rid columns.
        db.execSQL("CREATE TABLE file_event_U1 (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id TEXT,"
                + " url TEXT, start_time LONG, file_retry INTEGER DEFAULT 0, file_id TEXT UNIQUE)");
        ContentValues values = new ContentValues();
        values.put("event_id", "U1|1");
        // A row inserted before the upgrade lets the test see what the added columns hold for rows
        // that already existed.
        db.insert("file_event_U1", null, values);

        // onUpgrade is called directly with versions 3 and 6; the helper never opens this file
        // itself.
        new FileEventDbHelper().onUpgrade(db, 3, 6);
        try (Cursor cursor = db.query("file_event_U1", null, null, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The existing row reads 0 in both added integer columns, and the params and rid
            // columns now exist.
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("deleted")));
            assertEquals(0, cursor.getInt(cursor.getColumnIndex("delay_time")));
            assertTrue(cursor.getColumnIndex("params") >= 0 && cursor.getColumnIndex("rid") >= 0);
        }
        db.close();
    }
}
