package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for SQLCipher's SQLiteDatabase (net.zetetic's android-database-sqlcipher, whose native
 * library cannot load on this host). It hands on to android.database.sqlite on a plain SQLite
 * file. The file is not encrypted, but it keeps the key it was made with (a number derived from the
 * key in the header's application_id; 0 for no key), and an open or ATTACH with another key fails
 * with "file is not a database", as SQLCipher's does. rawExecSQL runs ATTACH ... KEY '...' and
 * sqlcipher_export('alias') (copies the main database's schema, rows and user_version into the
 * attached one) for real.
 */
public class SQLiteDatabase {
    private static final Pattern ATTACH = Pattern.compile(
            "(?is)\\s*ATTACH\\s+(?:DATABASE\\s+)?'([^']*)'\\s+AS\\s+(\\w+)(?:\\s+KEY\\s+'([^']*)')?\\s*;?\\s*");
    private static final Pattern EXPORT = Pattern.compile(
            "(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CREATE = Pattern.compile(
            "(?is)(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+)(.*)");

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** The factory type of the library's signatures; this stand-in makes its own cursors. */
    public interface CursorFactory {
    }

    /** SQLCipher loads its native libraries here; plain SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            checkKey(db, "main", password);
        } catch (SQLException e) {
            db.close();
            throw e;
        }
        return new SQLiteDatabase(db);
    }

    private static int keyId(String key) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        int id = key.hashCode() & 0x7fffffff;
        return id == 0 ? 1 : id;
    }

    /**
     * A new, empty database (android's own android_metadata table aside) takes the key; an
     * existing one must have been made with it.
     */
    static void checkKey(android.database.sqlite.SQLiteDatabase db, String schema, String key) {
        long stored = android.database.DatabaseUtils.longForQuery(db, "PRAGMA " + schema + ".application_id", null);
        long tables = android.database.DatabaseUtils.longForQuery(db, "SELECT count(*) FROM " + schema + ".sqlite_master"
                + " WHERE name != 'android_metadata'", null);
        int wanted = keyId(key);
        if (stored == wanted) {
            return;
        }
        if (stored == 0 && tables == 0) {
            db.execSQL("PRAGMA " + schema + ".application_id = " + wanted);
            return;
        }
        throw new SQLException("file is not a database");
    }

    public void rawExecSQL(String sql) {
        Matcher attach = ATTACH.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            String alias = attach.group(2);
            db.execSQL("ATTACH DATABASE ? AS " + alias, new Object[]{attach.group(1)});
            try {
                checkKey(db, alias, attach.group(3));
            } catch (SQLException e) {
                db.execSQL("DETACH DATABASE " + alias);
                throw e;
            }
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    private void export(String alias) {
        List<String[]> objects = new ArrayList<>();
        try (android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master"
                + " WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type != 'table', rowid", null)) {
            while (c.moveToNext()) {
                objects.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        }
        for (String[] object : objects) {
            Matcher create = CREATE.matcher(object[2]);
            if (!create.matches()) {
                throw new SQLException("cannot export " + object[1]);
            }
            db.execSQL(create.group(1) + alias + "." + create.group(2));
            if ("table".equals(object[0])) {
                String name = "\"" + object[1].replace("\"", "\"\"") + "\"";
                db.execSQL("INSERT INTO " + alias + "." + name + " SELECT * FROM main." + name);
            }
        }
        if (android.database.DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null) > 0) {
            db.execSQL("DELETE FROM " + alias + ".sqlite_sequence");
            db.execSQL("INSERT INTO " + alias + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
        }
        db.execSQL("PRAGMA " + alias + ".user_version = " + db.getVersion());
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return new SqlCipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit) {
        return new SqlCipherCursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void close() {
        db.close();
    }

    private static final class SqlCipherCursor extends CursorWrapper implements Cursor {
        SqlCipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
