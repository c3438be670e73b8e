package com.vivo.vcodeimpl.db.sqlcipher.interf;

import android.content.Context;

import com.vivo.vcodeimpl.TrackerConfigImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Stand-in for the tracker SDK's base database helper (the maker's usage tracker, whose code can't
 * be had) (its obfuscated name kept): a database file and version, one table per module made on
 * first use from columnArgs() after an "_id" key and the base's "te" flag (0 unless set; a record
 * with te = 1 is spared by a store's age trim), and the schema steps subclasses' upgrades use.
 */
public abstract class b_2 {
    protected final Context mContext;
    private final String name;
    private final int version;

    protected b_2(String name, int version) {
        this.mContext = TrackerConfigImpl.getInstance().getContext();
        this.name = name;
        this.version = version;
    }

    /** The file name (per process) and the schema version the opener uses. */
    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    protected abstract String getTableName(String tag);

    protected abstract LinkedHashMap<String, String> columnArgs();

    public abstract String getDBName();

    protected abstract SQLiteDatabase getReadableDatabase();

    protected abstract SQLiteDatabase getWritableDatabase();

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public abstract void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    void createTable(SQLiteDatabase db, String table) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, te INTEGER DEFAULT 0");
        for (Map.Entry<String, String> column : columnArgs().entrySet()) {
            sql.append(", ").append(column.getKey()).append(' ').append(column.getValue());
        }
        db.execSQL(sql.append(')').toString());
    }

    protected List<String> getAllTablesName(SQLiteDatabase db, String prefix) {
        List<String> tables = new ArrayList<>();
        try (Cursor cursor = db.query("sqlite_master", new String[]{"name"}, "type = 'table' AND name LIKE ?",
                new String[]{prefix + "%"}, null, null, null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        return tables;
    }

    protected void appendColumn(SQLiteDatabase db, String table, String column, String type) {
        appendColumn(db, table, column, type, null);
    }

    protected void appendColumn(SQLiteDatabase db, String table, String column, String type, String defaultValue) {
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type
                + (defaultValue == null ? "" : " DEFAULT " + defaultValue));
    }

    protected void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /** Drops every table of the database. */
    protected void dropDb(SQLiteDatabase db) {
        for (String table : getAllTablesName(db, "")) {
            if (!table.startsWith("sqlite_")) {
                dropTable(db, table);
            }
        }
    }
}
