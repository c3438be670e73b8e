/*
 * Drives the app's content provider through a ContentResolver after a full app start. One test
 * inserts, updates, deletes and queries rows in the detail and mystery tables. The other sets and
 * reads the launcher's flags and counters through call() methods. The setUp and tearDown pair
 * gives each test a new Application with the engine's statics reset.
 */
package com.vivo.videowidgetmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * The data provider, by its authority: the tables' rows and the preferences its call()
 * serves the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DataProviderTest {
    private static final String AUTHORITY = "com.vivo.videowidgetmix.provider";
    private static final Uri MYSTERY = Uri.parse("content://" + AUTHORITY + "/mystery");
    private static final Uri DETAIL = Uri.parse("content://" + AUTHORITY + "/detail");

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        AppStart.setUpPhone();
        app = AppStart.startApp();
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() throws Exception {
        EngineReset.reset();
    }

    /**
     * Joins each title with a trailing ';', sorted by title, so no rows gives "" and rows a and b
     * give "a;b;".
     */
    private String titles(Uri uri, String selection) {
        StringBuilder titles = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"video_title"}, selection, null, "video_title")) {
            while (cursor.moveToNext()) {
                titles.append(cursor.getString(0)).append(';');
            }
        }
        return titles.toString();
    }

    /**
     * cp_id is fixed at 10000, so from_cp is what tells rows apart in the selections below.
     */
    private static ContentValues row(String title, int fromCp) {
        ContentValues values = new ContentValues();
        values.put("cp_id", 10000);
        values.put("video_title", title);
        values.put("from_cp", fromCp);
        return values;
    }

    @Test
    public void tablesKeepTheirRows() {
        resolver.insert(DETAIL, row("a", 10001));
        resolver.insert(DETAIL, row("b", 10002));
        assertEquals("a;b;", titles(DETAIL, null));
        // The detail table reports 0 updated rows even with no selection, and the next query shows
        // both titles unchanged.
        assertEquals(0, resolver.update(DETAIL, row("c", 1), null, null));
        // Only the row with from_cp 10001 matches, so "a" goes and "b" stays.
        assertEquals(1, resolver.delete(DETAIL, "from_cp = 10001", null));
        assertEquals("b;", titles(DETAIL, null));

        // a box video is kept once: another of the same title leaves the stored row
        resolver.insert(MYSTERY, row("box", 10002));
        // Same title "box": the query on from_cp 10002 still finds the first row, and the one on
        // 10004 finds nothing.
        resolver.insert(MYSTERY, row("box", 10004));
        assertEquals("box;", titles(MYSTERY, "from_cp = 10002"));
        assertEquals("", titles(MYSTERY, "from_cp = 10004"));
        ContentValues shown = new ContentValues();
        shown.put("is_showed", 1);
        // The mystery table does take updates: one row, matched by its title, is marked as shown.
        assertEquals(1, resolver.update(MYSTERY, shown, "video_title = ?", new String[]{"box"}));

        // A path the provider does not match gives a null cursor rather than an empty one.
        assertNull(resolver.query(Uri.parse("content://" + AUTHORITY + "/unknown"), null, null, null, null));
    }

    @Test
    public void callServesTheLaunchersPreferences() {
        // On a fresh app, permission has not been agreed.
        assertFalse(resolver.call(DETAIL, "getAgreePermission", null, null).getBoolean("is_Permission_agree"));
        // Clears earlier logs, so the Tracker check below only sees output from setAgreePermission
        // onward.
        ShadowLog.clear();
        resolver.call(DETAIL, "setAgreePermission", null, null);
        assertTrue(resolver.call(DETAIL, "getAgreePermission", null, null).getBoolean("is_Permission_agree"));
        // Agreeing to the permission also starts the tracker, which logs a message starting with
        // "init".
        assertTrue("the tracker starts", ShadowLog.getLogsForTag("Tracker").stream()
                .anyMatch(log -> log.msg.startsWith("init")));

        resolver.call(DETAIL, "setPermissionShowed", null, null);
        assertTrue(resolver.call(DETAIL, "getPermissionShowed", null, null).getBoolean("is_Permission_showed"));
        resolver.call(DETAIL, "setGuideScrollShowed", null, null);
        assertTrue(resolver.call(DETAIL, "getGuideScrollShowed", null, null).getBoolean("is_Guide_Scroll_showed"));

        // The extract count starts at 2, and each expend call takes one off, so here 2 becomes 1.
        assertEquals(2, resolver.call(DETAIL, "getMysteryExtractCount", null, null).getLong("mystery_Extract_Count"));
        resolver.call(DETAIL, "setMysteryExtractCountExpend", null, null);
        assertEquals(1, resolver.call(DETAIL, "getMysteryExtractCount", null, null).getLong("mystery_Extract_Count"));
        // A method name the provider does not handle returns a null Bundle.
        assertNull(resolver.call(DETAIL, "unknown", null, null));
    }
}
