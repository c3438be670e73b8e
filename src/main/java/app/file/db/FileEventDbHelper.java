/*
 * Keeps file events in per-tag tables that share the prefix file_event_, in a SQLCipher database
 * at schema version 6. The table name comes from getTableName, and the column set comes from
 * columnArgs. Readable and writable handles are opened through DatabaseOpener, and either one is
 * null when opening fails. onCreate only logs. Schema changes happen in onUpgrade, which runs the
 * version steps still needed for the old version and then adds the version 6 column. onDowngrade
 * drops every prefixed table.
 */
package app.file.db;

import com.vivo.vcodecommon.RuleUtil;
import com.vivo.vcodecommon.StringUtil;
import com.vivo.vcodecommon.SystemUtil;
import com.vivo.vcodecommon.logcat.LogUtil;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.db.sqlcipher.interf.b_2;

import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import database.DatabaseOpener;

/**
 * 文件事件数据库操作类
 *
 */
class FileEventDbHelper extends b_2 {

    private static final String TAG = RuleUtil.genTag(FileEventDbHelper.class);

    /**
     * The file name is derived per process by SystemUtil.getProcessDBName from the base name. The
     * 6 passed to the superclass is the schema version that onUpgrade and onDowngrade are measured
     * against.
     */
    FileEventDbHelper() {
        super(SystemUtil.getProcessDBName(TrackerConfigImpl.getInstance().getContext(), "VCodeFileEvent.db"),
                6);
        LogUtil.d(TAG, "FileDBHelper 6");
    }

    /**
     * Each upgrade step works only on tables found by the file_event_ prefix. When there are no
     * such tables, or the lookup returns null, the step returns without doing anything.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        LogUtil.d(TAG, "upgradeToVersion4");
        List<String> tables = getAllTablesName(db, "file_event_");
        if (tables == null || tables.size() == 0) {
            return;
        }

        for (String tableName : tables) {
            appendColumn(db, tableName, "deleted", "INTEGER", "0");
        }
    }

    private void upgradeToVersion5(SQLiteDatabase db) {
        LogUtil.d(TAG, "upgradeToVersion5");
        List<String> tables = getAllTablesName(db, "file_event_");
        if (tables == null || tables.size() == 0) {
            return;
        }

        for (String tableName : tables) {
            appendColumn(db, tableName, "delay_time", "INTEGER", "0");
            // Unlike the columns before it, params is appended without a default value argument.
            appendColumn(db, tableName, "params", "TEXT");
        }
    }

    private void upgradeToVersion6(SQLiteDatabase db) {
        LogUtil.d(TAG, "upgradeToVersion6");
        List<String> tables = getAllTablesName(db, "file_event_");
        if (tables == null || tables.size() == 0) {
            return;
        }

        for (String tableName : tables) {
            appendColumn(db, tableName, "rid", "TEXT");
        }
    }

    @Override
    protected String getTableName(String tag) {
        // For example, tag "abc" gives table "file_event_abc". The upgrade and downgrade lookups
        // depend on this prefix.
        return "file_event_" + tag;
    }

    @Override
    protected LinkedHashMap<String, String> columnArgs() {
        // LinkedHashMap keeps insertion order, so the columns are listed in exactly this order.
        // file_id is declared UNIQUE.
        LinkedHashMap<String, String> columnMapData = new LinkedHashMap<>(8);
        columnMapData.put("event_id", "TEXT");
        columnMapData.put("url", "TEXT");
        columnMapData.put("start_time", "LONG");
        columnMapData.put("file_retry", "INTEGER DEFAULT 0");
        columnMapData.put("file_id", "TEXT UNIQUE");
        columnMapData.put("delay_time", "INTEGER DEFAULT 0");
        columnMapData.put("params", "TEXT");

        columnMapData.put("rid", "TEXT");
        columnMapData.put("deleted", "INTEGER DEFAULT 0");
        return columnMapData;
    }

    @Override
    public String getDBName() {
        return "VCodeFileEvent.db";
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        // Returns null instead of throwing on SQLException, so callers must check for null before
        // using the handle.
        try {
            return DatabaseOpener.openReadableDatabase(mContext, this);
        } catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
            return null;
        }
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        try {
            return DatabaseOpener.openWritableDatabase(mContext, this);
        } catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
            return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d(TAG, "create new File DB");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate is reached only when at least one prefixed table existed. With no tables the
        // method returns first.
        List<String> tables = getAllTablesName(db, "file_event_");
        if (tables == null || tables.size() == 0) {
            return;
        }

        for (String tableName : tables) {
            dropTable(db, tableName);
        }
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        LogUtil.d(TAG, "onOpen");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d(TAG, StringUtil.concat("onUpgrade oldVersion :", oldVersion, ", newVersion: " + newVersion));
        // Each case runs the steps still missing, and then control reaches the version 6 step
        // below. For example, old version 3 runs steps 4 and 5 and then 6, while old version 5
        // runs only step 6. An unrecognised old version such as 7 returns before step 6.
        switch (oldVersion) {
            case 1:
                dropDb(db);
                upgradeToVersion4(db);
                upgradeToVersion5(db);
                break;
            case 2:
            case 3:
                upgradeToVersion4(db);
                upgradeToVersion5(db);
                break;
            case 4:
                upgradeToVersion5(db);
                break;
            case 5:
                break;
            default:
                // unknown old versions are left untouched
                return;
        }
        upgradeToVersion6(db);
    }

}
