/*
 * Checks that VideoDbHelper migrates a plain SQLite video.db when its SQLCipher database is
 * opened. It copies the old rows across, creates tables the old schema lacked, and removes the old
 * file. setUp clears the helper's static instance field by reflection, so each test gets a new
 * helper rather than one cached by an earlier test.
 */
package app.videowidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

/** Legacy video.db migration: a plain video.db left by an older version is moved into the encrypted DB. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoDbHelperTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Sets the private static singleton to null so getInstance builds a fresh helper.
        Field instance = VideoDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void legacyRowsOpenWithTheProviderKeyAndTheOldFileGoes() {
        File old = context.getDatabasePath("video.db");
        old.getParentFile().mkdirs();
        // Created with the platform SQLite rather than SQLCipher, so the file is unencrypted, as
        // an older install would leave it.
        android.database.sqlite.SQLiteDatabase legacy = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(old, null);
        legacy.execSQL("CREATE TABLE ohter_app (_id INTEGER,cp_id INTEGER PRIMARY KEY,package_name TEXT DEFAULT '',"
                + "app_name TEXT DEFAULT '',icon_url TEXT DEFAULT '',sort INTEGER DEFAULT -1,is_authorized INTEGER DEFAULT 0,"
                + "is_login INTEGER DEFAULT 0)");
        legacy.execSQL("INSERT INTO ohter_app (cp_id, package_name, sort) VALUES (10002, 'com.qiyi.video', 1)");
        // Version 1 marks the file as the old schema.
        legacy.setVersion(1);
        legacy.close();

        // Opening the writable database is what runs the migration.
        SQLiteDatabase db = VideoDbHelper.getInstance(context).getWritableDatabase("videoPwd");

        try (Cursor cursor = db.query("ohter_app", new String[]{"cp_id", "sort"}, null, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(10002, cursor.getInt(0));
            assertEquals(1, cursor.getInt(1));
            // Exactly one row is carried over, with cp_id and sort unchanged.
            assertEquals(1, cursor.getCount());
        }
        // the tables the old version lacked are made by the upgrade
        try (Cursor cursor = db.query("mystery", null, null, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        // The plain file is gone once its rows are moved.
        assertFalse(old.exists());
    }
}
